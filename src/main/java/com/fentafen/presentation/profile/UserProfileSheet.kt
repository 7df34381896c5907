/*
 * Shows the user's profile in a modal bottom sheet: an editable name, three library counts, a note
 * on where data is stored, and a sign-out button that first asks for confirmation. The name lives
 * in local state seeded from UserProfileManager and is written back only through close, which both
 * the sheet's dismiss request and the close icon use. Three LaunchedEffects fill the counts. Liked
 * tracks come from a flow collected into LikedCountUpdater, and playlists and plays come from
 * loaders given the LocalLibraryManager. The confirm dialog is composed beside the sheet and is
 * driven only by showSignOut.
 */
package com.fentafen.presentation.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import com.fentafen.data.repository.LocalLibraryManager
import com.fentafen.data.repository.UserProfileManager
import com.fentafen.domain.repository.MusicRepository
import com.fentafen.theme.HunterCard
import com.fentafen.theme.HunterSurface
import kotlinx.coroutines.flow.collectLatest
import com.fentafen.theme.HunterError
import com.fentafen.theme.HunterTextHint
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary

/** Slot content used by the user profile sheet and its sign-out dialog. */
private val dragHandleLambda: @Composable () -> Unit =
    { BottomSheetDefaults.DragHandle(color = Color.White.copy(alpha = 0.18f)) }
/**
 * Each slot is a top-level value, so every call site and every recomposition passes the same
 * lambda instance.
 */
private val closeIconLambda: @Composable () -> Unit =
    { Icon(Icons.Default.Close, "Close", Modifier.size(16.dp), tint = HunterTextSecondary) }
private val yourNameLabelLambda: @Composable () -> Unit =
    { Text("Your name", color = HunterTextHint, fontSize = 14.sp) }
private val editIconLambda: @Composable () -> Unit =
    { Icon(Icons.Default.Edit, null, Modifier.size(17.dp), tint = HunterTextHint) }
/**
 * The ColumnScope receiver lets this be passed directly as the Column content inside the storage
 * card.
 */
private val profileCardStorageLambda: @Composable ColumnScope.() -> Unit =
    { Text("Name, region, likes, playlists and history live in private app storage on this phone — not in cache, and not in any cloud database. Clearing app cache keeps them; removing app data or uninstalling deletes them permanently.", Modifier.padding(14.dp), color = HunterTextSecondary, fontSize = 11.5.sp, lineHeight = 17.sp) }
private val signOutTitleLambda: @Composable () -> Unit =
    { Text("Sign out of FentaFen?", color = HunterTextPrimary, fontWeight = FontWeight.Bold) }
private val signInAgainLambda: @Composable () -> Unit =
    { Text("You will need to sign in with Google again to open the app. Your downloads, playlists and liked songs stay on this device.", color = HunterTextSecondary, fontSize = 13.sp) }
/**
 * This uses a RowScope receiver because TextButton content takes one. Both the sheet's sign-out
 * button and the dialog's confirm button use it.
 */
private val signOutButtonLambda: @Composable RowScope.() -> Unit =
    { Text("Sign out", color = HunterError, fontWeight = FontWeight.Bold) }
private val staySignedInLambda: @Composable RowScope.() -> Unit =
    { Text("Stay signed in", color = HunterTextPrimary) }

/**
 * The profile sheet: the editable name, the library counts, where the data lives, and sign out.
 * A changed name is saved when the sheet closes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserProfileSheet(
    userProfile: UserProfileManager,
    localLibraryManager: LocalLibraryManager,
    musicRepository: MusicRepository,
    onDismiss: () -> Unit,
    onSignedOut: () -> Unit,
) {
    // remember has no key, so the field is seeded once from displayName and does not follow later
    // changes to it while the sheet stays composed.
    val name = remember { mutableStateOf(userProfile.displayName) }
    // All three counts show 0 until their effect delivers a value.
    val likedCount = remember { mutableIntStateOf(0) }
    val playlistCount = remember { mutableIntStateOf(0) }
    val songsPlayed = remember { mutableIntStateOf(0) }
    val showSignOut = remember { mutableStateOf(false) }
    // The trimmed text is compared, but the raw text is saved. With a stored "Ana", typing "Ana "
    // saves nothing, while typing "Anna " calls updateName("Anna "). onDismiss runs in every case.
    val close = {
        if (name.value.trim() != userProfile.displayName) userProfile.updateName(name.value)
        onDismiss()
    }

    // The effect restarts if a different repository instance is passed in. collectLatest cancels
    // handling of an older emission when a newer liked-track list arrives.
    LaunchedEffect(musicRepository) { musicRepository.getLikedTracks().collectLatest(LikedCountUpdater(likedCount)) }
    // The two library effects share a key but run as separate coroutines. Each loader is invoked
    // with the effect's CoroutineScope as this.
    LaunchedEffect(localLibraryManager) { PlaylistCountLoader(localLibraryManager, playlistCount)(this) }
    LaunchedEffect(localLibraryManager) { SongsPlayedLoader(localLibraryManager, songsPlayed)(this) }

    // Routing the dismiss request through close means a swipe down or an outside tap saves an
    // edited name, just as the close icon does.
    ModalBottomSheet(onDismissRequest = close, containerColor = HunterSurface, dragHandle = dragHandleLambda) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Your profile", color = HunterTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(
                        listOf(userProfile.effectiveEmail, userProfile.country).filter { it.isNotBlank() }.joinToString(" · "),
                        color = HunterTextHint,
                        fontSize = 12.sp,
                    )
                }
                IconButton(onClick = close, content = closeIconLambda)
            }
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                label = yourNameLabelLambda,
                trailingIcon = editIconLambda,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Reading intValue here subscribes this composition, so each count redraws when its
            // effect writes a new value.
            Row(horizontalArrangement = Arrangement.SpaceEvenly, modifier = Modifier.fillMaxWidth()) {
                ProfileCount(likedCount.intValue, "Liked")
                ProfileCount(playlistCount.intValue, "Playlists")
                ProfileCount(songsPlayed.intValue, "Played")
            }
            Surface(shape = RoundedCornerShape(16.dp), color = HunterCard) {
                Column(content = profileCardStorageLambda)
            }
            // This button only opens the confirm dialog. Signing out happens in the dialog's
            // confirm action.
            TextButton(onClick = { showSignOut.value = true }, modifier = Modifier.fillMaxWidth(), content = signOutButtonLambda)
        }
    }

    // The dialog is composed outside the sheet's content, so it appears while the sheet remains
    // open underneath it.
    if (showSignOut.value) {
        // On confirm, the flag is cleared first, then signOut runs, then onSignedOut is called.
        // Dismissing or choosing "Stay signed in" only clears the flag.
        AlertDialog(
            onDismissRequest = { showSignOut.value = false },
            containerColor = HunterSurface,
            title = signOutTitleLambda,
            text = signInAgainLambda,
            confirmButton = {
                TextButton(
                    onClick = {
                        showSignOut.value = false
                        userProfile.signOut()
                        onSignedOut()
                    },
                    content = signOutButtonLambda,
                )
            },
            dismissButton = { TextButton(onClick = { showSignOut.value = false }, content = staySignedInLambda) },
        )
    }
}

/**
 * Draws one stat as a bold number above its label. The parent Row spaces the three stats evenly.
 */
@Composable
private fun ProfileCount(count: Int, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(count.toString(), color = HunterTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(label, color = HunterTextSecondary, fontSize = 12.sp)
    }
}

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

import com.fentafen.theme.hunterError
import com.fentafen.theme.hunterTextHint
import com.fentafen.theme.hunterTextPrimary
import com.fentafen.theme.hunterTextSecondary

/** Slot content used by the user profile sheet and its sign-out dialog. */
private val dragHandleLambda: @Composable () -> Unit =
    { BottomSheetDefaults.DragHandle(color = Color.White.copy(alpha = 0.18f)) }
/**
 * Unlike the edit icon, this one has a spoken "Close" label for accessibility services.
 */
private val closeIconLambda: @Composable () -> Unit =
    { Icon(Icons.Default.Close, "Close", Modifier.size(16.dp), tint = hunterTextSecondary) }
private val yourNameLabelLambda: @Composable () -> Unit =
    { Text("Your name", color = hunterTextHint, fontSize = 14.sp) }
/**
 * Null content description leaves the icon unread by accessibility services, so the nearby label
 * has to carry the meaning.
 */
private val editIconLambda: @Composable () -> Unit =
    { Icon(Icons.Default.Edit, null, Modifier.size(17.dp), tint = hunterTextHint) }
/**
 * The storage claims in this text are shown to the user as fact; if where names, regions, likes,
 * playlists or history are kept ever changes, this wording must change with it.
 */
private val profileCardStorageLambda: @Composable ColumnScope.() -> Unit =
    { Text("Name, region, likes, playlists and history live in private app storage on this phone — not in cache, and not in any cloud database. Clearing app cache keeps them; removing app data or uninstalling deletes them permanently.", Modifier.padding(14.dp), color = hunterTextSecondary, fontSize = 11.5.sp, lineHeight = 17.sp) }
private val signOutTitleLambda: @Composable () -> Unit =
    { Text("Sign out of FentaFen?", color = hunterTextPrimary, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold) }
/**
 * States that downloads, playlists and liked songs stay on the device, so sign-out must never
 * clear them while this text stands.
 */
private val signInAgainLambda: @Composable () -> Unit =
    { Text("You will need to sign in with Google again to open the app. Your downloads, playlists and liked songs stay on this device.", color = hunterTextSecondary, fontSize = 13.sp) }
/**
 * Receives RowScope so it fits a button's content slot; the error colour marks signing out as the
 * destructive choice.
 */
private val signOutButtonLambda: @Composable RowScope.() -> Unit =
    { Text("Sign out", color = hunterError, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold) }
private val staySignedInLambda: @Composable RowScope.() -> Unit =
    { Text("Stay signed in", color = hunterTextPrimary) }

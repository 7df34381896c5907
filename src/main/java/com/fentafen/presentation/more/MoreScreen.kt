/*
 * Renders the settings screen as a header row above a list of cards, with three confirmation
 * dialogs drawn over it. Local state holds the chosen quality tier, storage figures, update-check
 * status, dialog flags and the deletion form. One effect fills storage usage once; the other
 * follows otaManager's state. Quality and skin chips are drawn by item contents built with their
 * preference stores, while the caller owns the normalization switch. The deletion dialog signs the
 * user out inside the block it passes to deleteAccountThenSignOut, and an open credits view
 * replaces everything else.
 */
package com.fentafen.presentation.more

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.text.format.Formatter
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.BuildConfig
import com.fentafen.core.ota.OtaManager
import com.fentafen.data.local.ThemePrefs
import com.fentafen.data.local.cachePreferences
import com.fentafen.data.repository.LocalLibraryManager
import com.fentafen.data.repository.MusicRepositoryImpl
import com.fentafen.data.repository.UserProfileManager
import com.fentafen.presentation.credits.CreditsScreen
import com.fentafen.presentation.credits.ComposableSingletonsCreditsScreenKt
import com.fentafen.theme.HunterAccent
import com.fentafen.theme.HunterBackground
import com.fentafen.theme.HunterCard
import com.fentafen.theme.HunterError
import com.fentafen.theme.HunterSurface
import com.fentafen.theme.HunterTextHint
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary
import com.fentafen.theme.Skin
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/** Audio quality tiers in the order shown; the repository reads the stored name lower-cased. */
private val QUALITY_TIERS = listOf("Saver", "Medium", "Maximum")

/**
 * Settings: audio quality, normalization, skins, storage with the cache and history dialogs, app
 * updates, support, credits and the account deletion request.
 */
@Composable
fun MoreScreen(
    userProfile: UserProfileManager,
    localLibraryManager: LocalLibraryManager,
    okHttpClient: OkHttpClient,
    otaManager: OtaManager,
    normalizationEnabled: Boolean,
    onNormalizationChange: (Boolean) -> Unit,
    onClose: () -> Unit,
    onSignedOut: () -> Unit,
    closeIcon: @Composable () -> Unit,
    onOpenProfile: () -> Unit = {},
) {
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when MoreScreen leaves composition.
    val scope = rememberCoroutineScope()
    // Reads the preference file named by MusicRepositoryImpl's constants. With no stored value,
    // the tier falls back to the last entry, Maximum.
    val qualityPrefs = remember { context.cachePreferences(MusicRepositoryImpl.QUALITY_PREFS) }
    val audioQuality = remember {
        mutableStateOf(qualityPrefs.getString(MusicRepositoryImpl.KEY_QUALITY_TIER, QUALITY_TIERS.last()) ?: QUALITY_TIERS.last())
    }
    // ThemePrefs and the skin list are created once per screen instance.
    val themePrefs = remember { ThemePrefs(context) }
    val skins = remember { Skin.entries.toList() }
    // Rebuilt only when the preference object changes. It gets the tier list, the preferences and
    // the shared audioQuality state for each chip.
    val tierItem = remember(qualityPrefs) { MoreScreenTierItem(QUALITY_TIERS, qualityPrefs, audioQuality) }
    // Item content for each skin chip, rebuilt only when themePrefs changes.
    val skinItem = remember(themePrefs) { SkinItemContent(skins, themePrefs) }
    // Null until loadStorageUsage returns, which the storage card shows as "Calculating…".
    val storageUsage = remember { mutableStateOf<StorageUsage?>(null) }
    val updateCheckBusy = remember { mutableStateOf(false) }
    // Starts as the app version; OtaStateCollector rewrites this note and the busy flag as
    // otaManager's state flow emits.
    val updateCheckNote = remember { mutableStateOf("Version ${BuildConfig.VERSION_NAME}") }
    val showCacheDialog = remember { mutableStateOf(false) }
    val showHistoryDialog = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    // The typed reason outlives the dialog, so reopening the dialog shows the earlier text.
    val deletionReason = remember { mutableStateOf("") }
    val deletionBusy = remember { mutableStateOf(false) }
    val showCredits = remember { mutableStateOf(false) }

    // Runs once when the screen enters composition. Nothing else sets storageUsage, so the figures
    // do not change after the cache or history dialogs.
    LaunchedEffect(Unit) { storageUsage.value = loadStorageUsage(context) }
    // Collects for as long as the screen stays composed, and restarts if a different otaManager is
    // passed.
    LaunchedEffect(otaManager) { otaManager.state.collect(OtaStateCollector(updateCheckBusy, updateCheckNote)) }

    // Credits take over the screen. The early return skips the settings list and all dialogs, and
    // back closes only the credits because the onClose handler below is not composed.
    if (showCredits.value) {
        BackHandler { showCredits.value = false }
        CreditsScreen(versionName = BuildConfig.VERSION_NAME, onBack = { showCredits.value = false })
        return
    }
    // With credits closed, system back leaves the settings screen, just like the close button.
    BackHandler(onBack = onClose)

    Column(
        Modifier
            .fillMaxSize()
            .background(HunterBackground)
            .safeDrawingPadding(),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 8.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Settings",
                color = HunterTextPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // closeIcon comes from the caller; the button calls the same onClose as system back.
            IconButton(onClick = onClose, content = closeIcon)
        }

        // Each settings section is its own lazy item, spaced 16 dp apart.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item {
                SettingsCard("AUDIO QUALITY") {
                    Text("Streams never go above this tier; a slow network can still lower it.", color = HunterTextSecondary, fontSize = 12.sp)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // One chip per tier, keyed by its name; the index picks the entry that
                        // tierItem draws.
                        items(
                            count = QUALITY_TIERS.size,
                            key = IndexedItemKey({ it }, QUALITY_TIERS),
                            contentType = ItemContentTypeAt(QUALITY_TIERS, NullContentType),
                        ) { index -> tierItem(this, index) }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Normalize volume", color = HunterTextPrimary, fontSize = 14.sp)
                            Text("Keeps quiet and loud songs at a similar level.", color = HunterTextHint, fontSize = 11.sp)
                        }
                        // Controlled by the caller: the switch shows normalizationEnabled. It only
                        // moves when the caller passes a new value after onNormalizationChange.
                        Switch(
                            checked = normalizationEnabled,
                            onCheckedChange = onNormalizationChange,
                            colors = SwitchDefaults.colors(checkedTrackColor = HunterAccent),
                        )
                    }
                }
            }

            item {
                SettingsCard("SKIN") {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // One chip per Skin entry, keyed by the entry's name.
                        items(
                            count = skins.size,
                            key = IndexedItemKey({ (it as Skin).name }, skins),
                            contentType = IndexedContentType(NullContentType, skins),
                        ) { index -> skinItem(this, index) }
                    }
                }
            }

            item {
                SettingsCard("STORAGE") {
                    val usage = storageUsage.value
                    // Sizes are formatted for the device locale with short units.
                    Text(
                        if (usage == null) "Calculating…" else "Cache: ${Formatter.formatShortFileSize(context, usage.cacheBytes)}",
                        color = HunterTextPrimary,
                        fontSize = 14.sp,
                    )
                    // Download figures appear only once usage is known.
                    if (usage != null) {
                        Text(
                            "Downloads: ${Formatter.formatShortFileSize(context, usage.offlineBytes)} · ${usage.offlineTrackCount} songs",
                            color = HunterTextSecondary,
                            fontSize = 12.sp,
                        )
                    }
                    // Both buttons only raise dialog flags; any action happens in the dialogs
                    // after confirmation.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { showCacheDialog.value = true }) { Text("Manage cache", fontSize = 12.sp) }
                        OutlinedButton(onClick = { showHistoryDialog.value = true }) { Text("Clear history", fontSize = 12.sp) }
                    }
                }
            }

            item {
                SettingsCard("APP UPDATES") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The note takes the remaining width so the spinner stays at the end of
                        // the row.
                        Text(updateCheckNote.value, color = HunterTextSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
                        if (updateCheckBusy.value) {
                            CircularProgressIndicator(color = HunterAccent, strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                        }
                    }
                    // The check runs on this screen's scope and is cancelled if the screen leaves.
                    // The button stays disabled while the collector reports busy, so repeated taps
                    // here do not start overlapping checks.
                    OutlinedButton(
                        onClick = { scope.launch { otaManager.checkForUpdate() } },
                        enabled = !updateCheckBusy.value,
                    ) { Text("Check for updates", fontSize = 12.sp) }
                }
            }

            item {
                SettingsCard("ABOUT") {
                    // The support click handler is built once per context.
                    OutlinedButton(
                        onClick = remember(context) { OpenSupportAction(context) },
                        content = ComposableSingletonsCreditsScreenKt.supportButtonContent,
                    )
                    // Opens the credits view, which replaces this screen until back or the
                    // credits' own back action.
                    Text(
                        "About FentaFen",
                        color = HunterTextPrimary,
                        fontSize = 14.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { showCredits.value = true }
                            .padding(vertical = 6.dp),
                    )
                }
            }

            item {
                SettingsCard("ACCOUNT") {
                    // Shows the display name when no email is set.
                    Text(
                        "Signed in as ${userProfile.effectiveEmail.ifBlank { userProfile.displayName }}",
                        color = HunterTextSecondary,
                        fontSize = 12.sp,
                        // The profile sheet: counts and sign out.
                        modifier = Modifier.clickable(onClick = onOpenProfile),
                    )
                    // Only opens the confirmation dialog; nothing is sent until its confirm button
                    // is pressed.
                    TextButton(onClick = { showDeleteDialog.value = true }) {
                        Text("Request account deletion", color = HunterError, fontSize = 13.sp)
                    }
                }
            }
        }
    }

    // Nothing is deleted here. Confirming closes the dialog and opens the system app-details page,
    // where storage can be cleared. runCatching keeps a device without that settings screen from
    // crashing the app.
    if (showCacheDialog.value) {
        AlertDialog(
            onDismissRequest = { showCacheDialog.value = false },
            containerColor = HunterSurface,
            title = ComposableSingletonsMoreScreenKt.cacheDialogTitle,
            text = ComposableSingletonsMoreScreenKt.cacheDialogText,
            confirmButton = {
                TextButton(
                    onClick = {
                        showCacheDialog.value = false
                        runCatching {
                            // Opens this app's own page in system settings through a package: URI.
                            context.startActivity(
                                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)),
                            )
                        }
                    },
                    content = ComposableSingletonsMoreScreenKt.openStorageSettingsLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { showCacheDialog.value = false }, content = ComposableSingletonsMoreScreenKt.cacheDialogCancelLabel)
            },
        )
    }

    // Confirming closes the dialog before localLibraryManager.clearHistory runs; cancel or an
    // outside tap just closes it.
    if (showHistoryDialog.value) {
        AlertDialog(
            onDismissRequest = { showHistoryDialog.value = false },
            containerColor = HunterSurface,
            title = ComposableSingletonsMoreScreenKt.clearHistoryTitle,
            text = ComposableSingletonsMoreScreenKt.clearHistoryText,
            confirmButton = {
                TextButton(
                    onClick = {
                        showHistoryDialog.value = false
                        localLibraryManager.clearHistory()
                    },
                    content = ComposableSingletonsMoreScreenKt.clearHistoryConfirmLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { showHistoryDialog.value = false }, content = ComposableSingletonsMoreScreenKt.historyDialogCancelLabel)
            },
        )
    }

    // While deletionBusy is true, outside taps and back do not close the dialog and the send
    // button is disabled. The keep button can still close it.
    if (showDeleteDialog.value) {
        AlertDialog(
            onDismissRequest = { if (!deletionBusy.value) showDeleteDialog.value = false },
            containerColor = HunterSurface,
            title = ComposableSingletonsMoreScreenKt.deleteAccountTitle,
            text = {
                OutlinedTextField(
                    value = deletionReason.value,
                    onValueChange = { deletionReason.value = it },
                    label = ComposableSingletonsMoreScreenKt.deletionReasonLabel,
                    placeholder = ComposableSingletonsMoreScreenKt.deletionReasonPlaceholder,
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            confirmButton = {
                TextButton(
                    enabled = !deletionBusy.value,
                    onClick = {
                        deletionBusy.value = true
                        scope.launch {
                            // sent becomes true only if deleteAccountThenSignOut runs this block,
                            // which signs the user out and hands control back through onSignedOut.
                            // Otherwise a toast asks the user to try again.
                            var sent = false
                            deleteAccountThenSignOut(deletionReason.value, okHttpClient) {
                                sent = true
                                userProfile.signOut()
                                onSignedOut()
                            }
                            // Reset on both outcomes. On failure the dialog stays open and keeps
                            // the typed reason for a retry. If the screen's scope is cancelled
                            // first, these lines do not run.
                            deletionBusy.value = false
                            if (!sent) Toast.makeText(context, "Couldn't send the request. Try again.", Toast.LENGTH_SHORT).show()
                        }
                    },
                    content = ComposableSingletonsMoreScreenKt.sendDeletionRequestLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog.value = false }, content = ComposableSingletonsMoreScreenKt.keepAccountLabel)
            },
        )
    }
}

/**
 * A rounded card with a small, letter-spaced caption above its content; children sit 10 dp apart.
 */
@Composable
private fun SettingsCard(title: String, content: @Composable () -> Unit) {
    Surface(shape = RoundedCornerShape(18.dp), color = HunterCard) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(title, color = HunterTextHint, fontSize = 10.sp, letterSpacing = 1.2.sp)
            content()
        }
    }
}

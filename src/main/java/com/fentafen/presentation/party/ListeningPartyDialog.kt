/*
 * Shows a dialog that lets the user start or join a shared listening room and, once joined, shows
 * the room code with copy, invite and leave actions. The screen follows
 * `ListeningPartyManager.partyState`: when the status is connected and a room code exists it shows
 * `ConnectedRoom`, and otherwise it shows `DisconnectedRoom`. `ListeningPartyDialog` holds all the
 * mutable UI state (selected tab, typed code, busy flag) and every side effect (clipboard, share
 * sheet, toasts, manager calls). The private composables below it only draw what they are given
 * and pass taps back through callbacks. Create and join report back to `ListeningPartyManager`
 * through a callback that clears the busy flag.
 */
package com.fentafen.presentation.party

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.fentafen.data.party.ListeningPartyManager
import com.fentafen.data.party.PartyConnectionStatus
import com.fentafen.data.player.MusicPlayerManager
import com.fentafen.theme.HunterTextHint
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary
import java.util.Locale

/**
 * Dialog to start or join a listening party and, once connected, to copy or share the room code
 * or leave the room.
 */
@Composable
fun ListeningPartyDialog(
    playerManager: MusicPlayerManager,
    onDismiss: () -> Unit
) {
    // The context is used for toasts, the clipboard service and starting the share chooser, and
    // the haptic handle is used only when a code is copied.
    val context = LocalContext.current
    val feedback = LocalHapticFeedback.current
    // `collectAsState()` with no initial value exists only for `StateFlow`, so the first
    // composition already has a real state. Any change in the manager recomposes the dialog and
    // can switch it between the connected and disconnected layouts.
    val partyState by ListeningPartyManager.partyState.collectAsState()

    // 0 means the "Start a room" tab and 1 means "Join with a code". This, the typed code and the
    // busy flag are remembered only while the dialog is in composition, so reopening the dialog
    // starts from tab 0 with an empty field.
    var selectedTab by remember { mutableIntStateOf(0) }
    var inputCode by remember { mutableStateOf("") }
    // This is true from the tap on Create or Join until the manager calls back. It disables both
    // primary buttons and the keyboard Done action, which stops a second request while one is
    // pending.
    var isSubmitting by remember { mutableStateOf(false) }

    // The dialog window calls `onDismiss` on a back press or a tap outside, just like the close
    // button in the header.
    Dialog(onDismissRequest = onDismiss) {
        // Clipping comes before the background so the gradient takes the 30dp rounded corners. The
        // border uses the same shape so it lines up with that edge.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(30.dp))
                .background(
                    brush = Brush.verticalGradient(
                        listOf(Color(0xFF141416), Color(0xFF08080A))
                    )
                )
                .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(30.dp))
                .padding(horizontal = 22.dp, vertical = 20.dp)
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Icon(
                        imageVector = Icons.Default.Headphones,
                        contentDescription = null,
                        modifier = Modifier.size(17.dp),
                        tint = HunterTextPrimary.copy(alpha = 0.85f)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // `weight(1f)` makes the title take all the width the icon and spacer leave.
                    // That pushes the close button to the far end of the row.
                    Text(
                        text = "Listen together",
                        modifier = Modifier.weight(1f),
                        color = HunterTextPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier.size(30.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Close",
                            modifier = Modifier.size(15.dp),
                            tint = HunterTextHint
                        )
                    }
                }

                Spacer(modifier = Modifier.height(18.dp))

                // Both conditions are needed. A CONNECTED status with a null or blank code still
                // shows the start/join form, so the connected layout never shows an empty code.
                val connected = partyState.status == PartyConnectionStatus.CONNECTED &&
                    !partyState.roomCode.isNullOrBlank()

                if (connected) {
                    // `orEmpty()` only turns the nullable type into a `String`, because the
                    // `connected` check has already ruled out null and blank.
                    val code = partyState.roomCode.orEmpty()
                    val isHost = partyState.isHost
                    val listenersCount = partyState.listenersCount

                    // The lambda is remembered and rebuilt only when `context` or `feedback`
                    // changes. It takes the code as an argument instead of capturing `code`, so a
                    // remembered instance still copies whatever code the button passes at tap
                    // time.
                    val copyCode = remember(context, feedback) {
                        { code: String ->
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE)
                                as ClipboardManager
                            clipboard.setPrimaryClip(
                                ClipData.newPlainText("FentaFen room code", code)
                            )
                            // The haptic pulse and the toast both confirm the copy, because the
                            // clipboard write gives no feedback of its own.
                            feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                            Toast.makeText(context, "Room code copied", Toast.LENGTH_SHORT).show()
                        }
                    }
                    val shareCode = remember(context) {
                        { code: String ->
                            // System share sheet with the room code and its link.
                            val shareLink = "https://party.example/party/$code"
                            // `LocalContext` need not be an Activity, and starting an activity
                            // from a non-Activity context needs `FLAG_ACTIVITY_NEW_TASK`. Both the
                            // send intent and the chooser that wraps it carry that flag.
                            val sendIntent = Intent().apply {
                                action = Intent.ACTION_SEND
                                type = "text/plain"
                                putExtra(
                                    Intent.EXTRA_TEXT,
                                    "Listening party on FentaFen.\nRoom $code\n$shareLink"
                                )
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            // Wrapping the send intent in a chooser makes the system ask for the
                            // target app each time instead of reusing a default.
                            context.startActivity(
                                Intent.createChooser(sendIntent, "Invite to the room")
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                    }
                    val leaveRoom = remember(context) {
                        {
                            // The manager is told to leave first, and the toast follows. Its
                            // wording depends on the host flag: a host sees "Room closed" and a
                            // guest sees "Left the room".
                            ListeningPartyManager.leaveParty()
                            Toast.makeText(
                                context,
                                if (partyState.isHost) "Room closed" else "Left the room",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                    ConnectedRoom(
                        roomCode = code,
                        isHost = isHost,
                        listeners = listenersCount,
                        onCopy = copyCode,
                        onShare = shareCode,
                        onLeave = leaveRoom
                    )
                } else {
                    // Both actions report back through a completion callback that clears the busy
                    // flag and shows the result or the error.
                    val startRoom: () -> Unit = remember(playerManager, context) {
                        {
                            // The flag is set before the request starts, so the button turns into
                            // a spinner right away. The completion callback clears it whether the
                            // call succeeded or failed.
                            isSubmitting = true
                            ListeningPartyManager.createParty(playerManager) { ok, message ->
                                isSubmitting = false
                                if (ok) {
                                    // On success the callback's message is put into the toast as
                                    // the room's code, for example `Room ABC123 is live`. On
                                    // failure the message is shown as it is, as an error text.
                                    Toast.makeText(context, "Room $message is live", Toast.LENGTH_LONG).show()
                                } else {
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                    val enterRoom: () -> Unit = remember(playerManager, context) {
                        {
                            isSubmitting = true
                            // `inputCode` is a delegated state read at call time, so this
                            // remembered lambda sends the field's current text rather than the
                            // text at first composition. For example, if the user typed "ab12",
                            // the field stored "AB12" and that is what is sent.
                            ListeningPartyManager.joinParty(inputCode, playerManager) { ok, message ->
                                isSubmitting = false
                                if (ok) {
                                    Toast.makeText(context, "In. Playback follows the host.", Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }

                    // `DisconnectedRoom` holds no state of its own. The tab and the text are
                    // lifted into this function so they survive switching tabs and stay readable
                    // by `enterRoom`.
                    DisconnectedRoom(
                        selectedTab = selectedTab,
                        onSelectTab = { selectedTab = it },
                        inputCode = inputCode,
                        onInputChange = { inputCode = it },
                        isSubmitting = isSubmitting,
                        onHost = startRoom,
                        onJoin = enterRoom
                    )
                }
            }
        }
    }
}

/**
 * Draws the live-room view: a status line whose wording depends on the host role, the room code in
 * large monospace, a listener count, a role-specific hint, and copy, invite and leave controls
 * that pass taps back to the dialog.
 */
@Composable
private fun ConnectedRoom(
    roomCode: String,
    isHost: Boolean,
    listeners: Int,
    onCopy: (String) -> Unit,
    onShare: (String) -> Unit,
    onLeave: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF23C55E))
            )
            Spacer(modifier = Modifier.width(7.dp))
            // The host sees that they control playback, and a guest sees that they follow the
            // host. The same `isHost` flag picks the hint text and the leave label further down.
            Text(
                text = if (isHost) "LIVE · YOU ARE DRIVING" else "LIVE · FOLLOWING THE HOST",
                color = HunterTextSecondary,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.6.sp
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = roomCode,
            color = HunterTextPrimary,
            fontSize = 40.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 6.sp
        )

        Spacer(modifier = Modifier.height(4.dp))

        // The singular wording is used only when the count is exactly 1. Any other value,
        // including 0, uses the plural form, so 0 reads "0 people in the room" and 3 reads "3
        // people in the room".
        Text(
            text = if (listeners == 1) "You are the only one here" else "$listeners people in the room",
            color = HunterTextHint,
            fontSize = 12.sp
        )

        Spacer(modifier = Modifier.height(18.dp))

        Text(
            text = if (isHost)
                "Play, pause and skip as you like. Everyone else lands on the same second as you."
            else
                "The host decides what plays and where. Your own buttons catch up to the room within a second.",
            modifier = Modifier.padding(horizontal = 10.dp),
            color = HunterTextHint,
            fontSize = 11.5.sp,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp
        )

        Spacer(modifier = Modifier.height(20.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both actions hand the current `roomCode` back to their callbacks. This is what lets
            // the dialog remember those callbacks without capturing the code.
            RoomAction(
                icon = Icons.Default.ContentCopy,
                label = "Copy code",
                modifier = Modifier.weight(1f),
                onClick = { onCopy(roomCode) }
            )
            RoomAction(
                icon = Icons.Default.Share,
                label = "Invite",
                primary = true,
                modifier = Modifier.weight(1f),
                onClick = { onShare(roomCode) }
            )
        }

        Spacer(modifier = Modifier.height(14.dp))

        // The leave control is plain text made clickable. Clipping before `clickable` keeps the
        // ripple rounded, and padding after it makes the padded area part of the touch target.
        Text(
            text = if (isHost) "Close the room" else "Leave",
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .clickable { onLeave() }
                .padding(horizontal = 18.dp, vertical = 10.dp),
            color = Color(0xFFEF4444),
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Draws the two-tab form: tab 0 explains hosting and offers "Create a room", and any other tab
 * shows a code field with a Join button. Every value and action comes from the caller.
 */
@Composable
private fun DisconnectedRoom(
    selectedTab: Int,
    onSelectTab: (Int) -> Unit,
    inputCode: String,
    onInputChange: (String) -> Unit,
    isSubmitting: Boolean,
    onHost: () -> Unit,
    onJoin: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // Two-segment switch between starting a room and joining one.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White.copy(alpha = 0.05f))
                .padding(3.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each pill is selected by comparing the index. A value other than 0 or 1 would leave
            // both pills unselected while the `else` branch below still shows the join form.
            TabPill(
                label = "Start a room",
                selected = selectedTab == 0,
                modifier = Modifier.weight(1f),
                onClick = { onSelectTab(0) }
            )
            TabPill(
                label = "Join with a code",
                selected = selectedTab == 1,
                modifier = Modifier.weight(1f),
                onClick = { onSelectTab(1) }
            )
        }

        Spacer(modifier = Modifier.height(20.dp))

        if (selectedTab == 0) {
            Text(
                text = "You get a six-digit code. Anyone who has it hears what you hear, at the second you hear it.",
                modifier = Modifier.padding(horizontal = 8.dp),
                color = HunterTextSecondary,
                fontSize = 12.5.sp,
                lineHeight = 18.sp,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(22.dp))

            // Create is disabled and shows a spinner for the whole time a request is pending,
            // since `enabled` and `busy` are the inverse of each other here.
            PrimaryAction(
                label = "Create a room",
                enabled = !isSubmitting,
                busy = isSubmitting,
                onClick = onHost
            )
        } else {
            OutlinedTextField(
                value = inputCode,
                onValueChange = { if (it.length <= 8) onInputChange(it.uppercase(Locale.ROOT)) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(
                    color = HunterTextPrimary,
                    fontSize = 20.sp,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 4.sp,
                    textAlign = TextAlign.Center
                ),
                placeholder = {
                    Text(
                        text = "XJ4MPM",
                        color = HunterTextHint.copy(alpha = 0.55f),
                        fontSize = 20.sp,
                        fontFamily = FontFamily.Monospace,
                        letterSpacing = 4.sp,
                        textAlign = TextAlign.Center
                    )
                },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = {
                    if (inputCode.isNotBlank() && !isSubmitting) onJoin()
                }),
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = HunterTextPrimary,
                    unfocusedTextColor = HunterTextPrimary,
                    focusedContainerColor = Color.White.copy(alpha = 0.03f),
                    unfocusedContainerColor = Color.White.copy(alpha = 0.03f),
                    cursorColor = HunterTextPrimary,
                    focusedBorderColor = Color.White.copy(alpha = 0.30f),
                    unfocusedBorderColor = Color.White.copy(alpha = 0.10f)
                )
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Join needs a non-blank code and no pending request. For example, a field holding
            // only spaces keeps the button disabled.
            PrimaryAction(
                label = "Join",
                enabled = !isSubmitting && inputCode.isNotBlank(),
                busy = isSubmitting,
                onClick = onJoin
            )

            Spacer(modifier = Modifier.height(12.dp))

            Text(
                text = "Your playback follows whoever opened the room. The song changes when theirs does.",
                modifier = Modifier.fillMaxWidth(),
                color = HunterTextHint,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                lineHeight = 15.sp
            )
        }
    }
}

/**
 * Draws one segment of the tab switch. The selected segment gets a lighter fill and bold label
 * text, and the other segment stays transparent with hint-coloured text.
 */
@Composable
private fun TabPill(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The modifier order is clip, background, clickable, padding. This way the fill and the ripple
    // share the rounded shape, and the vertical padding counts as part of the touch area.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(11.dp))
            .background(if (selected) Color.White.copy(alpha = 0.11f) else Color.Transparent)
            .clickable { onClick() }
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = if (selected) HunterTextPrimary else HunterTextHint,
            fontSize = 12.5.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}

/**
 * Draws the full-width main button. When disabled it fades its fill and label and ignores taps,
 * and when busy it swaps the label for a spinner.
 */
@Composable
private fun PrimaryAction(
    label: String,
    enabled: Boolean,
    busy: Boolean,
    onClick: () -> Unit
) {
    // `clickable(enabled = enabled)` drops taps while disabled. The fill's alpha is 0.94 when
    // enabled and 0.07 when disabled, so the two states look clearly different.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = if (enabled) 0.94f else 0.07f))
            .clickable(enabled = enabled) { onClick() },
        contentAlignment = Alignment.Center
    ) {
        // The spinner is black so it stays visible on the light enabled fill. Every caller in this
        // file passes `busy` only together with `enabled = false`.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.Black,
                strokeWidth = 2.dp
            )
        } else {
            Text(
                text = label,
                color = if (enabled) Color(0xFF0A0A0B) else HunterTextHint,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * Draws a compact icon-and-label button used for Copy and Invite. The `primary` flag inverts the
 * style to a light fill with dark content and no visible border.
 */
@Composable
private fun RoomAction(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    primary: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // A non-primary button has a faint fill with a light border, while a primary one has a
    // near-opaque fill with a transparent border. Both use the same 14dp shape for the clip and
    // the border, so the edges match.
    Row(
        modifier = modifier
            .height(44.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (primary) Color.White.copy(alpha = 0.94f) else Color.White.copy(alpha = 0.06f))
            .border(
                width = 1.dp,
                color = if (primary) Color.Transparent else Color.White.copy(alpha = 0.10f),
                shape = RoundedCornerShape(14.dp)
            )
            .clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = if (primary) Color(0xFF0A0A0B) else HunterTextPrimary
        )
        Spacer(modifier = Modifier.width(7.dp))
        Text(
            text = label,
            color = if (primary) Color(0xFF0A0A0B) else HunterTextPrimary,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

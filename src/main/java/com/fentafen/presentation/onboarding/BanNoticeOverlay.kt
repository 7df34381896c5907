/*
 * Shows a ban as a blocking full-screen card and keeps the notice across activity recreation.
 * rememberBanNoticeState holds a nullable BanNotice in saveable state through BanNoticeSaver. The
 * saver flattens the notice to a list of its four strings, and a null notice to an empty list. It
 * rebuilds a notice only from a list of exactly four entries, so anything else restores as null.
 * BanNoticeOverlay keeps no state of its own. It renders whichever notice it is given and, apart
 * from opening the support link, only calls onDismiss.
 */
package com.fentafen.presentation.onboarding

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.theme.HunterError
import com.fentafen.theme.HunterSurface
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary

// A null notice is saved as an empty list.
private val BanNoticeSaver = Saver<BanNotice?, List<String>>(
    save = { notice -> notice?.let { listOf(it.message, it.email, it.bannedAt, it.supportUrl) }.orEmpty() },
    restore = { fields -> if (fields.size == 4) BanNotice(fields[0], fields[1], fields[2], fields[3]) else null },
)

/** The ban notice on screen, kept across activity recreation; null when none is shown. */
@Composable
fun rememberBanNoticeState(): MutableState<BanNotice?> =
    rememberSaveable(stateSaver = BanNoticeSaver) { mutableStateOf(null) }

/**
 * Full-screen notice of a ban. Blank fields of [notice] are left out; the support link opens in the
 * browser. Taps outside the card do nothing, only [onDismiss] closes it.
 */
@Composable
fun BanNoticeOverlay(notice: BanNotice, onDismiss: () -> Unit) {
    // Read here during composition because the button's click lambda runs outside it and cannot
    // read LocalContext there.
    val context = LocalContext.current
    // The dim backdrop consumes every tap with an empty handler and no ripple, so controls beneath
    // the overlay cannot be pressed.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.82f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center,
    ) {
        // Padding comes before the width cap, so the card keeps 24dp margins and grows up to
        // 420dp. Example: on a 360dp-wide screen it is 360 - 48 = 312dp wide.
        Surface(
            modifier = Modifier.padding(24.dp).widthIn(max = 420.dp).fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            color = HunterSurface,
        ) {
            Column(
                modifier = Modifier.padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Decorative only: a null contentDescription makes screen readers skip it and read
                // the title text instead.
                Icon(Icons.Default.Block, contentDescription = null, tint = HunterError, modifier = Modifier.size(36.dp))
                Text("Access blocked", color = HunterTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(notice.message, color = HunterTextPrimary, fontSize = 14.sp, lineHeight = 21.sp)
                // Each optional line is tested with isNotBlank, so a whitespace-only field is
                // hidden just like an empty one.
                if (notice.email.isNotBlank()) {
                    Text("Account: ${notice.email}", color = HunterTextSecondary, fontSize = 13.sp)
                }
                if (notice.bannedAt.isNotBlank()) {
                    Text("Since: ${notice.bannedAt}", color = HunterTextSecondary, fontSize = 13.sp)
                }
                // With a blank support URL the button is not drawn at all, leaving Close as the
                // only action.
                if (notice.supportUrl.isNotBlank()) {
                    Button(
                        onClick = {
                            runCatching {
                                // FLAG_ACTIVITY_NEW_TASK lets the view intent start from any
                                // context. runCatching swallows failures such as
                                // ActivityNotFoundException when no app handles the link, so the
                                // tap then does nothing.
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(notice.supportUrl))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color(0xFF181818)),
                    ) {
                        Text("Contact support", fontWeight = FontWeight.SemiBold)
                    }
                }
                // The overlay never removes itself; it stays until the caller stops showing it in
                // response to onDismiss.
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                    Text("Close", color = HunterTextSecondary)
                }
            }
        }
    }
}

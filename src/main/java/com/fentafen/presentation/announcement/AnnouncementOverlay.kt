/*
 * Shows the remote announcement as a modal card over the whole screen. The composable reads the
 * last seen id once and returns early when the announcement is inactive or already seen. Otherwise
 * it draws a dimmed scrim holding a card with a close button, an optional image, text and a link
 * button. dismiss writes the id through AnnouncementDismissals and also into local state. That
 * state change triggers the recomposition that removes the card, without reading the dismissals
 * again.
 */
package com.fentafen.presentation.announcement

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fentafen.data.remote.CloudAppConfig
import com.fentafen.theme.HunterSurface
import com.fentafen.theme.HunterTextPrimary

/**
 * The cloud announcement as a card over the app, shown while it is active and not yet seen. Closing
 * it, or following its button, marks it seen through [AnnouncementDismissals], so each
 * announcement shows once.
 */
@Composable
fun AnnouncementOverlay(
    config: CloudAppConfig,
    onOpenLink: (String) -> Unit,
) {
    val context = LocalContext.current
    // remember reads the dismissals only on first composition. After that, this state changes only
    // through dismiss.
    val lastSeenId = remember { mutableStateOf(AnnouncementDismissals.lastSeenId(context)) }
    // An inactive announcement draws nothing at all, not even the scrim.
    if (!config.announcementActive) return
    val id = AnnouncementDismissals.stableId(config)
    // The comparison uses stableId, so an announcement whose stable id differs from the last
    // dismissed one is shown again.
    if (id == lastSeenId.value) return
    // Both the close icon and the link button use this, so either one hides the card and keeps it
    // hidden.
    val dismiss = {
        AnnouncementDismissals.markSeen(context, id)
        lastSeenId.value = id
    }

    // The scrim is black at 60% opacity and fills the screen, with the card centred on it.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f))
            // Taps on the scrim stop here instead of reaching the screen underneath.
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center,
    ) {
        // The card keeps 24dp from the screen edges and never grows wider than 420dp, even on
        // tablets.
        Surface(
            shape = RoundedCornerShape(22.dp),
            color = HunterSurface,
            modifier = Modifier
                .padding(24.dp)
                .widthIn(max = 420.dp)
                .fillMaxWidth(),
        ) {
            // The end padding is only 8dp so the close icon sits near the corner. The inner column
            // adds 12dp, so text ends 8 + 12 = 20dp from the edge, matching the 20dp start.
            Column(
                Modifier.padding(start = 20.dp, end = 8.dp, top = 8.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                IconButton(
                    onClick = dismiss,
                    modifier = Modifier.align(Alignment.End),
                    content = ComposableSingletonsAnnouncementOverlayKt.closeIcon,
                )
                Column(Modifier.padding(end = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Each part shows only when its field is non-blank. The image is cropped to
                    // the full width and is at most 220dp tall.
                    if (config.announcementImageUrl.isNotBlank()) {
                        AsyncImage(
                            model = config.announcementImageUrl,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 220.dp)
                                .clip(RoundedCornerShape(14.dp)),
                        )
                    }
                    if (config.announcementText.isNotBlank()) {
                        Text(config.announcementText, color = HunterTextPrimary, fontSize = 15.sp, lineHeight = 22.sp)
                    }
                    // The button appears only when both its label and its URL are set.
                    if (config.announcementButtonText.isNotBlank() && config.announcementButtonUrl.isNotBlank()) {
                        // dismiss runs before the link opens, so the card stays hidden when the
                        // user comes back to the app.
                        Button(
                            onClick = {
                                dismiss()
                                onOpenLink(config.announcementButtonUrl)
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(config.announcementButtonText) }
                    }
                }
            }
        }
    }
}

/*
 * Draws one row of a ranked track list inside a lazy list. A single MoodFolderItemContent holds
 * the row data, the two callbacks and the shared tracks state, and its invoke is called once per
 * row with that row's position. Each call reads the track at that position and lays out its rank,
 * cover art, title and artist, and an add-to-playlist button. The click objects are kept with
 * remember so recomposition reuses them until their keys change.
 */
package com.fentafen.presentation.mood

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.fentafen.domain.model.Track
import com.fentafen.theme.HunterAccent
import com.fentafen.theme.HunterSurfaceVariant
import com.fentafen.theme.HunterTextHint
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary
import com.fentafen.theme.pressScaleClick

class MoodFolderItemContent(
	private val items: List<Track>,
	private val onTrackListClick: (List<Track>, Int) -> Unit,
	private val tracks: MutableState<List<Track>>,
	private val onAddToPlaylist: (Track) -> Unit
) {

	@Composable
	operator fun invoke(
		scope: LazyItemScope,
		position: Int
	) {
		// Position must be a valid index into items, or this throws before anything is drawn.
		val track = items[position]

		// Keyed on the callback and the position only, so the same MutableState object is handed
		// to the click holder for the row's lifetime.
		val click = remember(onTrackListClick, position) {
			MoodFolderTrackClick(
				onTrackListClick,
				position,
				tracks
			)
		}

		// The whole row is the tap target for the track-list click; the 30dp rank column keeps
		// covers aligned, e.g. position 0 shows "1" in white.
		Row(
			modifier = Modifier
				.fillMaxWidth()
				.pressScaleClick(0.98f, onClick = click)
				.padding(horizontal = 20.dp, vertical = 7.dp),
			horizontalArrangement = Arrangement.Start,
			verticalAlignment = Alignment.CenterVertically
		) {
			// The first three ranks are highlighted
			Text(
				text = "${position + 1}",
				color = if (position < 3) Color.White else HunterTextHint,
				fontSize = 13.sp,
				fontWeight = FontWeight.Bold,
				modifier = Modifier.width(30.dp)
			)

			// Decorative image with no content description; the surface colour fills the clipped
			// 48dp box underneath the image.
			AsyncImage(
				model = track.albumArtUrl,
				contentDescription = null,
				modifier = Modifier
					.size(48.dp)
					.clip(shape = RoundedCornerShape(8.dp))
					.background(color = HunterSurfaceVariant),
				contentScale = ContentScale.Crop
			)

			Spacer(modifier = Modifier.width(14.dp))

			// Weight 1f gives the text column all leftover width, so long titles ellipsize and the
			// button stays at the row's end.
			Column(
				modifier = Modifier.weight(1f),
				verticalArrangement = Arrangement.Top,
				horizontalAlignment = Alignment.Start
			) {
				Text(
					text = track.title,
					color = HunterTextPrimary,
					fontSize = 14.sp,
					fontWeight = FontWeight.SemiBold,
					overflow = TextOverflow.Ellipsis,
					maxLines = 1,
				)

				Text(
					text = track.artist,
					color = HunterTextSecondary,
					fontSize = 12.sp,
					overflow = TextOverflow.Ellipsis,
					maxLines = 1
				)
			}
			// Keyed on track so that when a different track lands at this position, the button
			// adds the new track rather than a stale one.
			val addToPlaylist = remember(
				onAddToPlaylist,
				track
			) {
				MoodFolderAddToPlaylist(
					onAddToPlaylist,
					track
				)
			}
			IconButton(
				onClick = addToPlaylist
			) {
				Icon(
					modifier = Modifier.size(20.dp),
					imageVector = Icons.Default.PlaylistAdd,
					contentDescription = "add to playlist",
					tint = HunterAccent
				)
			}
		}
	}
}

/*
 * Renders the Search tab from SearchViewModel's state. The state is read through a delegate, and
 * the State object is also passed to some row helpers so they read current values. Below the field
 * and the category chips, the body picks the first matching branch. A blank query shows history, a
 * query that differs from searchedQuery shows suggestions, and the other branches show loading,
 * error, no results and finally the results. Typing calls onQueryChanged, while the Search key,
 * suggestions and voice input go through other view model calls. Song rows call onTrackListClick
 * with a list and a start index, and the options sheet is driven by one nullable track state that
 * result rows set.
 */
package com.fentafen.presentation.search

import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.domain.model.Track
import com.fentafen.presentation.common.SongActionBottomSheet
import com.fentafen.presentation.common.TrackArtwork
import com.fentafen.presentation.explore.ShimmerTrackList
import com.fentafen.theme.HunterBackground
import com.fentafen.theme.HunterCard
import com.fentafen.theme.HunterTextHint
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary

/**
 * The Search tab: the field with voice input, the category chips, then the history and recently
 * played (empty field), the suggestions (while typing) or the results of the last search: the top
 * result, the artists and the other songs. A tapped song plays with the results as queue.
 */
@Composable
fun SearchScreen(
    viewModel: SearchViewModel,
    onTrackListClick: (List<Track>, Int) -> Unit,
    onArtistClick: (String) -> Unit,
    onPlayNext: (Track) -> Unit,
    onAddToQueue: (Track) -> Unit,
    onAddToPlaylist: (Track) -> Unit,
    onDownloadTrack: (Track) -> Unit,
    onDeleteDownload: (Track) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The State object itself is kept as well as its value, because CategoryItemContent and
    // TrackResultItem take the State.
    val stateDelegate = viewModel.state
    val state by stateDelegate
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Remembered per keyboard and focus manager, so rows get a stable lambda. If there is no
    // keyboard controller, hide is skipped but focus is still cleared.
    val dismissKeyboard: () -> Unit = remember(keyboard, focusManager) {
        {
            keyboard?.hide()
            focusManager.clearFocus()
        }
    }
    // The track whose options sheet is open; null while none is.
    val selectedActionTrack = remember { mutableStateOf<Track?>(null) }
    // The sheet shows while a track is selected. Every action uses the captured track, and
    // dismissing sets the state back to null.
    selectedActionTrack.value?.let { track ->
        SongActionBottomSheet(
            track = track,
            onDismiss = { selectedActionTrack.value = null },
            onPlayNext = { onPlayNext(track) },
            onAddToQueue = { onAddToQueue(track) },
            onAddToPlaylist = { onAddToPlaylist(track) },
            onViewArtist = { onArtistClick(track.artist) },
            onDownload = { onDownloadTrack(track) },
            onDeleteDownload = { onDeleteDownload(track) },
        )
    }
    // The first recognized phrase, if not blank, is handled like a tapped suggestion. A cancelled
    // result or one without data does nothing.
    val voiceSearch = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
            ?.takeIf { it.isNotBlank() }
            ?.let(viewModel::onSuggestionClick)
    }
    // Copied once into an untyped array for the item helpers; the key lambda casts each element
    // back to SearchCategory to use its name.
    val categories: Array<Any?> = remember { arrayOf(*SearchCategory.entries.toTypedArray()) }

    LazyColumn(
        modifier = modifier.fillMaxSize().background(HunterBackground),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        item("field") {
            Column(modifier = Modifier.statusBarsPadding().padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 10.dp)) {
                Text("Search", color = HunterTextPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.size(10.dp))
                // The Search key passes the query as read when the key is pressed to
                // QuerySubmitAction, along with the keyboard dismissal.
                OutlinedTextField(
                    value = state.query,
                    onValueChange = viewModel::onQueryChanged,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = ComposableSingletonsSearchScreenKt.searchPlaceholderText,
                    trailingIcon = {
                        if (state.query.isNotEmpty()) {
                            // Shown only while the query is non-empty. Clearing sets the query to
                            // "", which moves the body to the history branch.
                            IconButton(
                                onClick = { viewModel.onQueryChanged("") },
                                content = ComposableSingletonsSearchScreenKt.clearIcon,
                            )
                        } else {
                            // Shown only while the field is empty, asking the recognizer for
                            // free-form speech.
                            IconButton(
                                onClick = {
                                    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                                    try {
                                        // launch throws ActivityNotFoundException when no app
                                        // handles speech recognition, which the catch turns into a
                                        // toast.
                                        voiceSearch.launch(intent)
                                    } catch (e: ActivityNotFoundException) {
                                        Toast.makeText(context, "Voice search isn't available", Toast.LENGTH_SHORT).show()
                                    }
                                },
                                content = ComposableSingletonsSearchScreenKt.voiceSearchIcon,
                            )
                        }
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { QuerySubmitAction(dismissKeyboard, viewModel, state.query)() }),
                )
            }
        }
        item("categories") {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Chips are keyed by the enum name, so each category has a stable key.
                items(
                    count = categories.size,
                    key = ItemKeyAt({ (it as SearchCategory).name }, categories),
                    contentType = ItemContentTypeAt(DefaultItemContentType, categories),
                ) { index ->
                    CategoryItemContent(categories, viewModel, stateDelegate)(this, index)
                }
            }
            Spacer(Modifier.size(12.dp))
        }

        when {
            // isBlank also treats a query of only spaces as empty, so it shows history, not
            // suggestions.
            state.query.isBlank() -> {
                val recents = state.recentQueries
                if (recents.isNotEmpty()) {
                    item("recentHeader") {
                        Text(
                            "Recent searches",
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            color = Color.White,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // The index is part of the key, so the same query appearing twice still gets
                    // distinct keys. For example, "jazz" at index 0 and index 3 gives
                    // recent_0_jazz and recent_3_jazz.
                    items(
                        count = recents.size,
                        key = SearchItemKey({ index, query -> "recent_${index}_$query" }, recents),
                        contentType = SearchItemContentType(recents),
                    ) { index ->
                        SearchItemContent(recents, dismissKeyboard, viewModel)(this, index)
                    }
                }
                val played = state.recentlyPlayed
                if (played.isNotEmpty()) {
                    item("playedHeader", content = ComposableSingletonsSearchScreenKt.recentlyPlayedHeader)
                    item("played") {
                        // Plays the recently played row from the tapped song. indexOf returns -1
                        // for a track not found, which coerceAtLeast turns into 0, so playback
                        // starts at the first song.
                        val onPlayedClick: (Track) -> Unit = remember(played, onTrackListClick) {
                            { track -> onTrackListClick(played, played.indexOf(track).coerceAtLeast(0)) }
                        }
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 16.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Tiles are keyed by track id; the content type is the shared null
                            // type.
                            items(
                                count = played.size,
                                key = ListItemKeyAt({ (it as Track).id }, played),
                                contentType = ListItemContentTypeAt(ListDefaultContentType, played),
                            ) { index ->
                                SearchTrackItem(played, dismissKeyboard, onPlayedClick)(this, index)
                            }
                        }
                    }
                    item("playedGap", content = ComposableSingletonsSearchScreenKt.recentlyPlayedGap)
                }
            }
            // While the text differs from the last searched query, suggestions replace any old
            // results. Once they match again, the branches below apply.
            state.query != state.searchedQuery -> {
                val suggestions = state.suggestions
                // Each suggestion is keyed by its own text, prefixed with "suggestion_".
                items(
                    count = suggestions.size,
                    key = ListItemKeyAt({ "suggestion_$it" }, suggestions),
                    contentType = ListItemContentTypeAt(ListDefaultContentType, suggestions),
                ) { index ->
                    SuggestionItem(suggestions, dismissKeyboard, viewModel)(this, index)
                }
            }
            // Reached only when the query equals searchedQuery, so the shimmer stands for the
            // search just submitted.
            state.isLoading -> item("loading") { ShimmerTrackList() }
            // Retry calls search() again; the message falls back to "" if it is null when drawn.
            state.errorMessage != null -> item("error") {
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(state.errorMessage.orEmpty(), modifier = Modifier.weight(1f), color = HunterTextSecondary, fontSize = 13.sp)
                    TextButton(onClick = { viewModel.search() }) { Text("Retry") }
                }
            }
            // The message quotes searchedQuery, which in this branch equals the typed query.
            state.results.isEmpty() -> item("none") {
                Text(
                    "No results for \"${state.searchedQuery}\"",
                    modifier = Modifier.padding(16.dp),
                    color = HunterTextSecondary,
                    fontSize = 13.sp,
                )
            }
            else -> {
                val results = state.results
                val category = state.selectedCategory
                // One row per credited artist name, in the order the results name them.
                val artists = results.filter { it.artist.isNotBlank() }.distinctBy { it.artist.lowercase() }
                // The Artists category shows only the artist rows: no top result, no songs, and
                // every distinct artist rather than three.
                if (category == SearchCategory.ARTISTS) {
                    items(
                        count = artists.size,
                        key = ArtistResultKey({ _, track -> "artist_${(track as Track).artist.lowercase()}" }, artists),
                        contentType = ArtistResultType(artists),
                    ) { index ->
                        val track = artists[index]
                        ArtistResultRow(track, remember(onArtistClick, track) { SearchArtistClick(onArtistClick, track) })
                    }
                } else {
                    // results is non-empty in this branch, so first() always has an element.
                    // Tapping the card plays the whole results list from index 0.
                    item("top") {
                        TopResultCard(
                            track = results.first(),
                            onPlay = { onTrackListClick(results, 0) },
                            onArtistClick = remember(onArtistClick, results.first()) { SearchArtistClick(onArtistClick, results.first()) },
                        )
                    }
                    // All shows at most three artists. For example, with 5 distinct artists the
                    // count is 3, so the index never reaches the later entries, while the keys
                    // still come from the full list.
                    if (category == SearchCategory.ALL && artists.isNotEmpty()) {
                        item("artistsHeader") {
                            Text(
                                "Artists",
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                color = Color.White,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        items(
                            count = artists.take(3).size,
                            key = ArtistResultKey({ _, track -> "artist_${(track as Track).artist.lowercase()}" }, artists),
                            contentType = ArtistResultType(artists),
                        ) { index ->
                            val track = artists[index]
                            ArtistResultRow(track, remember(onArtistClick, track) { SearchArtistClick(onArtistClick, track) })
                        }
                    }
                    // The rest follows the top result; SearchTrackListClick adds the 1 back, so a
                    // tapped row plays the whole result list from that song.
                    val rest = results.drop(1)
                    if (rest.isNotEmpty()) {
                        item("playNow", content = ComposableSingletonsSearchScreenKt.playNowHeader)
                        // The key joins the id and the index, so a song returned twice still gets
                        // two distinct keys.
                        items(
                            count = rest.size,
                            key = SearchResultKey({ index, track -> "result_${(track as Track).id}_$index" }, rest),
                            contentType = SearchResultType(rest),
                        ) { index ->
                            TrackResultItem(rest, dismissKeyboard, onTrackListClick, stateDelegate, onArtistClick, selectedActionTrack)(this, index)
                        }
                    }
                }
                item("resultsGap", content = ComposableSingletonsSearchScreenKt.resultsGap)
                // Shown only while the view model has a next page token. A spinner replaces the
                // button while more results load.
                if (state.nextPageToken != null) {
                    item("more") {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                            if (state.isLoadingMore) {
                                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                            } else {
                                TextButton(onClick = viewModel::loadMore) { Text("Load more") }
                            }
                        }
                    }
                }
            }
        }
        // Always the last item, whichever branch drew the body.
        item("end", content = ComposableSingletonsSearchScreenKt.pageEndingBorderItem)
    }
}

/** The first result, large, with a play button; its artist line opens the artist. */
@Composable
private fun TopResultCard(track: Track, onPlay: () -> Unit, onArtistClick: () -> Unit) {
    // The whole card and the play button both call onPlay. The artist text has its own clickable,
    // which takes taps on that line instead.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(HunterCard)
            .clickable(onClick = onPlay)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Cropped into a 72dp rounded square, whatever the image's shape.
        TrackArtwork(track.id, track.albumArtUrl, track.title, modifier = Modifier.size(72.dp).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text("TOP RESULT", color = HunterTextHint, fontSize = 10.sp, letterSpacing = 1.4.sp)
            Text(track.title, color = HunterTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(
                track.artist,
                modifier = Modifier.clickable(onClick = onArtistClick),
                color = HunterTextSecondary,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        IconButton(onClick = onPlay, content = ComposableSingletonsSearchScreenKt.playIcon)
    }
}

/**
 * One row per distinct artist in the results; a tap calls the lambda built from SearchArtistClick.
 */
@Composable
private fun ArtistResultRow(track: Track, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The artist has no image of its own here, so the track's artwork is shown, cropped to a
        // circle, with the artist name as its description.
        TrackArtwork(track.id, track.albumArtUrl, track.artist, modifier = Modifier.size(48.dp).clip(CircleShape), contentScale = ContentScale.Crop)
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(track.artist, color = HunterTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("Artist", color = HunterTextSecondary, fontSize = 12.sp)
        }
    }
}

/**
 * One result row: artwork, title and artist, and an options button. The row plays, the artist line
 * opens the artist, the button opens the options sheet.
 */
@Composable
internal fun LuxurySearchResultItem(track: Track, onClick: () -> Unit, onActionClick: () -> Unit, onArtistClick: () -> Unit) {
    // A tap on the row outside the artist line and the options button plays the song through
    // onClick.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(start = 16.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TrackArtwork(track.id, track.albumArtUrl, track.title, modifier = Modifier.size(50.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // One line each for title and artist, ellipsized, so every row has the same height.
            Text(track.title, color = HunterTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                track.artist,
                modifier = Modifier.clickable(onClick = onArtistClick),
                color = HunterTextSecondary,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        IconButton(onClick = onActionClick) {
            // The description names the song, so screen readers can tell the options buttons
            // apart.
            Icon(Icons.Default.MoreVert, contentDescription = "Options for ${track.title}", tint = HunterTextSecondary)
        }
    }
}

/*
 * Builds an artist page that gathers tracks for one or more credited names and lets the user
 * narrow them to a combination of those names. ArtistPortalView loads tracks once per artistName
 * inside a LaunchedEffect. It tries the EchoSaavnService artist lookups first, and only when they
 * yield no songs does it run parallel repository searches, which also group albums. The loaded
 * tracks then feed a chain of remembered values: the up to four chip names, the combinations from
 * buildArtistCombos, the selected combination, the filtered tracks, and their popular, related and
 * album slices. parseArtistNames is the tokenizer at every step, so its splitting rules decide
 * both which chips appear and which tracks match them.
 */
package com.fentafen.presentation.artist

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.fentafen.data.remote.EchoSaavnService
import com.fentafen.domain.model.Track
import com.fentafen.domain.repository.MusicRepository
import com.fentafen.presentation.explore.ShimmerTrackList
import com.fentafen.theme.HunterAccent
import com.fentafen.theme.HunterBackground
import com.fentafen.theme.HunterSurface
import com.fentafen.theme.HunterTextHint
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

import okhttp3.OkHttpClient

/**
 * Splits a credit string into distinct names in two passes: first on commas, then on &, +, ;,
 * feat, ft, with, and, vs and a standalone x. For example, "Ana & Bo, The Crew feat. Dee" first
 * becomes "Ana & Bo, The Crew feat. Dee" again, because the "The " part is rejoined, and then
 * becomes ["Ana", "Bo, The Crew", "Dee"].
 */
fun parseArtistNames(raw: String): List<String> {
    // A blank input gives no names, and callers such as seedNames then fall back to the raw string
    // themselves.
    if (raw.isBlank()) return emptyList()
    // A part starting with "The " is glued onto the previous entry, but only if one exists, so a
    // leading "The ..." stays on its own. Empty parts from ",," or a trailing comma are dropped.
    val commaSplit = raw.split(",").map { it.trim() }.fold(mutableListOf<String>()) { acc, part ->
        if (part.startsWith("The ", ignoreCase = true) && acc.isNotEmpty()) {
            // The rejoined entry keeps its ", ", and the separator regex below does not split on
            // commas, so the name survives the second pass intact.
            acc[acc.lastIndex] = acc.last() + ", " + part
        } else if (part.isNotEmpty()) {
            acc.add(part)
        }
        acc
    }
    // The word boundaries keep "x", "and", "with" and the others from matching inside words such
    // as "Max", "Andrea" or "Without", so only standalone words split.
    val splitPattern = Regex(
        """\s*(?:&|\+|;|\bfeat\.?\b|\bft\.?\b|\bwith\b|\band\b|\bvs\.?\b|\bx\b)\s*""",
        RegexOption.IGNORE_CASE
    )
    // Each piece is stripped of surrounding dots, hyphens, en dashes and em dashes. One-character
    // leftovers are dropped, and duplicates are removed case-insensitively, keeping the first
    // spelling. As a result, "X" alone parses to nothing, because it is itself a separator.
    return commaSplit
        .flatMap { it.split(splitPattern) }
        .map { it.trim().trim { c -> c == '.' || c == '-' || c == '–' || c == '—' }.trim() }
        .filter { it.length > 1 }
        .distinctBy { it.lowercase() }
}

/**
 * Every combination of up to four distinct names, with how many of the given tracks
 * credit all of them. A name matches a credit when either one contains the other.
 */
fun buildArtistCombos(names: List<String>, tracks: List<Track>): List<ArtistCombo> {
    // Only the first four distinct names are used, which caps the result at 15 combinations (4
    // singles, 6 pairs, 4 triples and 1 group of four).
    val candidates = names.distinctBy { it.lowercase() }.take(4)
    if (candidates.isEmpty()) return emptyList()

    // For each track, this records which candidate indices its credits match. Containment in
    // either direction counts, so the name "Dee" matches the credit token "Dee Jay", and the token
    // "Dee" matches the name "Dee Jay".
    val perTrackHits: List<Set<Int>> = tracks.map { track ->
        val artistTokens = parseArtistNames(track.artist).map { it.lowercase() }
        buildSet {
            for (index in candidates.indices) {
                val name = candidates[index].lowercase()
                if (artistTokens.any { token ->
                        token == name || token.contains(name) || name.contains(token)
                    }) add(index)
            }
        }
    }

    // Combinations come out ordered by size, then by index order. With names [A, B], two tracks
    // crediting only A and one crediting both, the result is "0"=A (3 tracks), "1"=B (1 track) and
    // "0-1"="A + B" (1 track).
    return (1..candidates.size).flatMap { size ->
        subsetsOfSize((candidates.indices).toList(), size).mapNotNull { indices ->
            val trackCount = perTrackHits.count { hits -> hits.containsAll(indices) }
            // A singleton is kept even at zero, so every name still has a chip.
            // Larger groups only exist if something credits them.
            if (indices.size != 1 && trackCount <= 0) return@mapNotNull null
            // The key is built from positions in names, not from the names themselves, so
            // reordering the names makes an old key point at a different combination.
            ArtistCombo(
                key = indices.joinToString("-"),
                label = indices.joinToString(" + ") { candidates[it] },
                names = indices.map { candidates[it] },
                trackCount = trackCount
            )
        }
    }
}

/**
 * Enumerates every size-element subset of source by backtracking, in lexicographic order of
 * positions. For example, [0,1,2] with size 2 gives [0,1], [0,2], [1,2]. A size of zero or below,
 * or larger than source, gives an empty list.
 */
private fun subsetsOfSize(source: List<Int>, size: Int): List<List<Int>> {
    if (size <= 0 || size > source.size) return emptyList()
    val out = ArrayList<List<Int>>()
    fun walk(start: Int, current: ArrayList<Int>) {
        // A copy is stored because current is one buffer that keeps being mutated as the walk
        // continues.
        if (current.size == size) { out.add(current.toList()); return }
        for (i in start until source.size) {
            current.add(source[i])
            walk(i + 1, current)
            // Removing the last choice restores current before the next candidate at this depth is
            // tried.
            current.removeAt(current.lastIndex)
        }
    }
    walk(0, ArrayList(size))
    return out
}

/**
 * Renders the artist page and owns its loading state. Tracks are fetched per artistName, and every
 * derived list below recomputes from tracks and the selected credit combination.
 */
@Composable
fun ArtistPortalView(
    artistName: String,
    musicRepository: MusicRepository,
    okHttpClient: OkHttpClient,
    onTrackListClick: (List<Track>, Int) -> Unit,
    onArtistClick: (String) -> Unit = {},
    onBack: () -> Unit,
    sharedTransitionScope: SharedTransitionScope,
    animatedVisibilityScope: AnimatedVisibilityScope,
    modifier: Modifier = Modifier
) {
    // These states are remembered without a key, so they survive an artistName change until the
    // new load replaces them. albums is only assigned on the repository fallback path.
    var tracks by remember { mutableStateOf<List<Track>>(emptyList()) }
    var albums by remember { mutableStateOf<List<Pair<String, List<Track>>>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    // Uses the parsed names, or the trimmed raw name when parsing yields none. For example, "X"
    // parses to nothing and so is searched as "X". A blank artistName leaves no seeds at all.
    val seedNames = remember(artistName) {
        val parsed = parseArtistNames(artistName)
        (if (parsed.isEmpty()) listOf(artistName.trim()) else parsed).filter { it.isNotBlank() }
    }
    // Keyed on artistName, so a new artist cancels the running load and starts another.
    LaunchedEffect(artistName) {
        isLoading = true
        try {
            // newBuilder derives a client with shorter timeouts while sharing the original
            // client's connection pool and dispatcher.
            val resolveClient = okHttpClient.newBuilder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .build()
            // Keyed by song id, so a song returned for several seeds appears once. A later copy
            // replaces the value but keeps the first-seen position.
            val apiCollected = LinkedHashMap<String, Track>()
            // Seeds are resolved one after another, so the time taken grows with the number of
            // seed names.
            for (name in seedNames) {
                val artistId = EchoSaavnService.findArtistId(name, resolveClient)
                if (artistId != null && artistId.isNotBlank()) {
                    val artistDetail = EchoSaavnService.getArtistDetails(artistId, resolveClient)
                    val apiSongs = artistDetail?.topSongs
                    if (apiSongs != null) {
                        for (song in apiSongs) {
                            // Prefers the 500x500 image, then the last image listed. The
                            // empty-string fallback becomes a null albumArtUrl through takeIf
                            // below.
                            val imageUrl = song.image.find { it.quality == "500x500" }?.url
                                ?: song.image.lastOrNull()?.url
                                ?: ""
                            // Only the first primary artist is kept, falling back to the seed
                            // name. The album field below is set to the seed name rather than to
                            // the song's own album.
                            val artistNameStr = song.artists.primary.firstOrNull()?.name ?: name
                            // Prefers the 320kbps URL, then the last one listed. This is null when
                            // the song has no download URLs.
                            val audioUrl = song.downloadUrl.find { it.quality == "320kbps" }?.url
                                ?: song.downloadUrl.lastOrNull()?.url
                            // Duration arrives in seconds and is stored in milliseconds. A missing
                            // duration becomes 0.
                            apiCollected[song.id] = Track(
                                id = song.id,
                                title = song.name,
                                artist = artistNameStr,
                                album = name,
                                albumArtUrl = imageUrl.takeIf { it.isNotBlank() },
                                durationMs = (song.duration ?: 0) * 1000L,
                                streamingUrl = audioUrl
                            )
                        }
                    }
                }
            }
            // API results win outright. The repository search runs only when no seed produced a
            // single song, and this is the only path that fills albums.
            if (apiCollected.isNotEmpty()) {
                tracks = apiCollected.values.toList()
            } else {
                // Fall back to searching the repository for every seed name in parallel.
                val queryResults = coroutineScope {
                    // Each failed search becomes an empty list, so one failing seed does not
                    // discard the others' results.
                    seedNames
                        .map { query -> async { runCatching { musicRepository.searchTracks(query) }.getOrDefault(emptyList()) } }
                        .awaitAll()
                }
                // Every appearance of a track adds 1 plus a rank bonus of (list size − index) /
                // 100. The first of three results scores 1.03. Topping two such lists scores 2.06.
                val scores = HashMap<String, Float>()
                queryResults.forEach { list ->
                    list.forEachIndexed { index, track ->
                        val bonus = (list.size - index).coerceAtLeast(0) / 100f
                        scores[track.id] = (scores[track.id] ?: 0f) + 1.0f + bonus
                    }
                }

                // Keeps the first occurrence of each id, in seed order.
                val merged = queryResults.flatten().distinctBy { it.id }
                // Prefer results that mention a seed name in the artist or the title.
                val strict = merged.filter { track ->
                    val artistLower = track.artist.lowercase()
                    val titleLower = track.title.lowercase()
                    // This is a plain lowercase substring test, so the seed "Bo" also keeps any
                    // track whose title contains "bo".
                    seedNames.any { name ->
                        val seedLower = name.lowercase()
                        artistLower.contains(seedLower) || titleLower.contains(seedLower)
                    }
                }

                // If no result mentions a seed, all merged results are used rather than showing
                // nothing.
                val baseSearch = strict.ifEmpty { merged }

                val sorted = baseSearch.sortedWith(FameComparator(scores))
                tracks = sorted

                // Albums need a non-blank name other than "Top Charts" and at least two tracks.
                // They are ordered by ListSizeComparator and limited to six.
                albums = sorted
                    .filter { it.album.isNotBlank() && it.album != "Top Charts" }
                    .groupBy { it.album }
                    .filter { it.value.size >= 2 }
                    .map { it.key to it.value }
                    .sortedWith(ListSizeComparator())
                    .take(6)
            }
        } catch (e: CancellationException) {
            // A newer artist's load has taken over; this one sets nothing more.
            throw e
        } catch (_: Exception) {
            // Any other failure clears the tracks, and the code below still ends the loading
            // state.
            tracks = emptyList()
        }
        // This is reached after success or an ordinary failure. A cancellation rethrows before it,
        // so the newer load's own isLoading = true is left alone.
        isLoading = false
    }

    // Seed names come first, followed by names found in track credits ordered by how often they
    // appear, with seeds excluded case-insensitively, up to four in total. For "Ana & Bo" with Dee
    // credited 5 times and Eli 2 times, the result is [Ana, Bo, Dee, Eli]. Ties keep first-seen
    // order because the sort is stable.
    val artistNames = remember(tracks, artistName) {
        val seeds = parseArtistNames(artistName)
        // The map keeps insertion order, which decides ties in the frequency sort below.
        val discovered = mutableMapOf<String, Int>()
        tracks.forEach { track ->
            parseArtistNames(track.artist).forEach { name ->
                discovered[name] = (discovered[name] ?: 0) + 1
            }
        }
        val filtered = discovered.entries
            .sortedByDescending { it.value }
            .map { it.key }
            .filter { name -> seeds.none { it.equals(name, ignoreCase = true) } }
        (seeds + filtered).distinctBy { it.lowercase() }.take(4)
    }

    // Before any tracks load, this still yields one zero-count chip per seed name, because
    // buildArtistCombos keeps singletons.
    val combos = remember(artistNames, tracks) { buildArtistCombos(artistNames, tracks) }

    // The chosen credit combination, reset whenever the artist changes.
    val selectedKeyState = remember(artistName) { mutableStateOf<String?>(null) }
    // Reads the selected key through the state holder that is also handed to each chip.
    val selectedKey by selectedKeyState
    // This is null when nothing is chosen, or when the stored key matches no current combination.
    // In both cases the full list is shown.
    val selectedCombo = remember(combos, selectedKey) { combos.firstOrNull { it.key == selectedKey } }

    // A track stays when every chosen name matches one of its credits, either one
    // containing the other.
    val filteredTracks = remember(tracks, selectedCombo) {
        // With no selection, the full track list passes through unchanged.
        val combo = selectedCombo ?: return@remember tracks
        tracks.filter { track ->
            val tokens = parseArtistNames(track.artist).map { it.lowercase() }
            combo.names.all { name ->
                val nameLower = name.lowercase()
                // This uses the same containment test as buildArtistCombos, over the same names,
                // so the number of tracks kept equals the selected combination's trackCount.
                tokens.any { it.contains(nameLower) || nameLower.contains(it) }
            }
        }
    }

    // The first ten filtered tracks form the Popular section.
    val popularTracks = remember(filteredTracks) { filteredTracks.take(10) }
    // Tracks 11 to 50 form More songs. Tracks beyond fifty are not listed, but Play and Shuffle
    // still include them.
    val relatedTracks = remember(filteredTracks) { filteredTracks.drop(10).take(40) }

    // Each album is cut down to the tracks that pass the filter, and albums left empty are
    // dropped. The two-track minimum is not reapplied, so an album can show a single track.
    val filteredAlbums = remember(albums, filteredTracks) {
        val keep = filteredTracks.mapTo(HashSet()) { it.id }
        albums
            .map { (album, list) -> album to list.filter { it.id in keep } }
            .filter { (_, list) -> list.isNotEmpty() }
    }

    // A Box, so the back button below is drawn on top of the scrolling list.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(HunterBackground)
    ) {
        // The bottom content padding leaves 120dp of empty space after the last item.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 120.dp)
        ) {
            item {
                // The header image comes from the unfiltered tracks, so it stays the same while
                // the user changes the credit filter.
                val albumArtUrl = tracks.firstOrNull { !it.albumArtUrl.isNullOrBlank() }?.albumArtUrl
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(280.dp)
                ) {
                    if (albumArtUrl != null) {
                        AsyncImage(
                            model = albumArtUrl,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }
                    // The gradient fades the image into the background toward the bottom, where
                    // the name and subtitle sit.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                Brush.verticalGradient(
                                    listOf(
                                        Color.Transparent,
                                        HunterBackground.copy(alpha = 0.6f),
                                        HunterBackground
                                    )
                                )
                            )
                    )
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(horizontal = 20.dp, vertical = 16.dp)
                    ) {
                        // The badge is drawn for every artist and does not depend on any loaded
                        // data.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(HunterAccent.copy(alpha = 0.15f))
                                .border(1.dp, HunterAccent.copy(alpha = 0.4f), RoundedCornerShape(6.dp))
                                .padding(horizontal = 8.dp, vertical = 3.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Default.Verified,
                                contentDescription = "Verified",
                                modifier = Modifier.size(13.dp),
                                tint = HunterAccent
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            Text(
                                text = "VERIFIED ARTIST",
                                color = HunterAccent,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.ExtraBold,
                                letterSpacing = 1.sp
                            )
                        }
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(
                            text = artistName,
                            color = Color.White,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Black,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The subtitle switches to the chosen combination's label, for example
                        // "Showing Ana + Bo".
                        Text(
                            text = if (selectedCombo == null)
                                "Top hits and the essential discography"
                            else
                                "Showing ${selectedCombo.label}",
                            color = HunterTextSecondary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }

            // Play, Shuffle and the song count are shown only when the filter leaves at least one
            // track.
            if (filteredTracks.isNotEmpty()) {
                item {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 12.dp)
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // Plays the whole filtered list from its first track, not only the
                            // Popular ten.
                            Button(
                                onClick = { onTrackListClick(filteredTracks, 0) },
                                shape = RoundedCornerShape(24.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = HunterAccent),
                                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 10.dp)
                            ) {
                                Icon(imageVector = Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp))
                                Spacer(modifier = Modifier.width(6.dp))
                                Text("Play", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                            }

                            // Shuffles a copy of the filtered list and starts at that copy's first
                            // entry.
                            OutlinedButton(
                                onClick = { onTrackListClick(filteredTracks.shuffled(), 0) },
                                shape = RoundedCornerShape(24.dp),
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = HunterTextPrimary),
                                border = ButtonDefaults.outlinedButtonBorder.copy(
                                    brush = Brush.horizontalGradient(
                                        listOf(Color.White.copy(alpha = 0.2f), Color.White.copy(alpha = 0.1f))
                                    )
                                ),
                                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp)
                            ) {
                                Icon(imageVector = Icons.Default.Shuffle, contentDescription = null, modifier = Modifier.size(16.dp))
                                Spacer(modifier = Modifier.width(6.dp))
                                Text("Shuffle", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                            }
                        }

                        Text(
                            text = "${filteredTracks.size} songs",
                            color = HunterTextHint,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }

            // Because singletons survive at zero tracks, the Credits strip can appear while tracks
            // are still loading.
            if (combos.isNotEmpty()) {
                item {
                    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp)) {
                        Text(
                            text = "Credits",
                            color = HunterTextPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp)
                        )
                        Text(
                            text = "Tap a name for that artist alone, a second name for the pair, all of them for the group. Tap again to clear.",
                            color = HunterTextHint,
                            fontSize = 11.5.sp,
                            modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 10.dp)
                        )
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 20.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            modifier = Modifier.selectableGroup()
                        ) {
                            // Chips are produced by index. Keys and content types come from the
                            // lookup helpers over combos, and each chip gets the shared
                            // selectedKeyState.
                            items(
                                combos.size,
                                key = ArtistComboKeyLookup(ArtistCombo::key, combos),
                                contentType = ArtistComboTypeLookup(ArtistComboNoType, combos)
                            ) { index ->
                                ArtistComboItemContent(combos, selectedKeyState)(this, index)
                            }
                        }
                    }
                }
            }

            when {
                // The order of these branches matters. Loading is checked first, then a load that
                // found nothing at all, and only then a filter that emptied a non-empty list.
                isLoading -> {
                    item { ShimmerTrackList(rows = 6) }
                }
                tracks.isEmpty() -> {
                    item {
                        Box(
                            modifier = Modifier.fillMaxWidth().height(200.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(text = "No songs found for $artistName", color = HunterTextSecondary, fontSize = 14.sp)
                        }
                    }
                }
                // This is reachable, for example, by selecting a singleton chip whose name no
                // loaded track credits.
                filteredTracks.isEmpty() -> {
                    // The chosen combination has no songs.
                    item {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 36.dp, vertical = 48.dp)
                        ) {
                            Text(
                                text = "No songs here yet",
                                color = HunterTextSecondary,
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 15.sp
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                text = "We haven't rounded up from that combination.",
                                color = HunterTextHint,
                                fontSize = 12.5.sp
                            )
                        }
                    }
                }
                else -> {
                    item {
                        Text(
                            text = "Popular",
                            color = HunterTextPrimary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 6.dp, bottom = 2.dp, start = 20.dp)
                        )
                    }
                    // The "pop_" prefix keeps these keys apart from the related rows' "rel_" keys
                    // and from other item keys in the same LazyColumn.
                    items(
                        count = popularTracks.size,
                        key = IndexedItemKey({ _, track -> "pop_${track.id}" }, popularTracks),
                        contentType = IndexedItemNoType(popularTracks)
                    ) { index ->
                        TrackItemContent(
                            items = popularTracks,
                            onTrackListClick = onTrackListClick,
                            visibleTracks = filteredTracks,
                            index = index
                        )
                    }

                    // This uses the filtered albums, so the section disappears when the selection
                    // leaves no album tracks, or when albums came only from the API path.
                    if (filteredAlbums.isNotEmpty()) {
                        item {
                            Text(
                                text = "Albums",
                                color = HunterTextPrimary,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.ExtraBold,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 20.dp, bottom = 8.dp, start = 20.dp)
                            )
                        }

                        item {
                            LazyRow(
                                contentPadding = PaddingValues(horizontal = 20.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                // Album cards come from ArtistPortalItemContent, which receives
                                // the filtered albums and the playback callback.
                                ArtistPortalItemContent(filteredAlbums, onTrackListClick)
                            }
                        }
                    }

                    if (relatedTracks.isNotEmpty()) {
                        item {
                            Text(
                                text = "More songs",
                                color = HunterTextPrimary,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.ExtraBold,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 20.dp, bottom = 2.dp, start = 20.dp)
                            )
                        }
                        // Related rows get their own lists plus popularTracks and filteredTracks,
                        // together with the shared playback callback.
                        items(
                            count = relatedTracks.size,
                            key = ArtistTrackKeyLookup({ "rel_${it.id}" }, relatedTracks),
                            contentType = ArtistTrackTypeLookup(ArtistTrackNoType, relatedTracks)
                        ) { index ->
                            ArtistTrackItemContent(relatedTracks, popularTracks, onTrackListClick, filteredTracks)(this, index)
                        }
                    }

                    // A fixed key gives the closing spacer a stable identity in the list.
                    item(key = "artist_page_ending_border") {
                        Spacer(modifier = Modifier.height(6.dp))
                    }
                }
            }
        }

        // Placed after the LazyColumn so it draws above it. statusBarsPadding keeps it below the
        // status bar.
        IconButton(
            onClick = onBack,
            modifier = Modifier
                .statusBarsPadding()
                .padding(16.dp)
                .size(44.dp)
                .background(Color.Black.copy(alpha = 0.65f), CircleShape)
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                modifier = Modifier.size(22.dp),
                tint = Color.White
            )
        }
    }
}

/**
 * A rounded chip announced as a radio button through selectable. Its fill, border, text colour and
 * weight all switch on selected, and the label is cut to one line with an ellipsis.
 */
@Composable
internal fun CreditChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (selected) HunterAccent else HunterSurface)
            .border(
                1.dp,
                if (selected) HunterAccent else Color.White.copy(alpha = 0.08f),
                RoundedCornerShape(20.dp)
            )
            .selectable(
                selected = selected,
                role = Role.RadioButton,
                onClick = onClick
            )
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = if (selected) HunterBackground else HunterTextSecondary,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

package com.fentafen.presentation.home

import com.fentafen.domain.model.Track
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * The rules Home and Explore share for their shelves: one key per song, dedupe, rotation between
 * refreshes, the live and release-date checks, and the paged "see all" loading.
 */
object HomeContentRules {
    /** Releases dated within this many days count as recent. */
    private const val RECENT_RELEASE_DAYS = 60L

    /** A see-all list stops growing at this many tracks. */
    const val SEE_ALL_LIMIT = 100

    private val bracketed = Regex("""[(\[][^)\]]*[)\]]""")
    private val nonWord = Regex("""[^\p{L}\p{N}]+""")
    private val artistSeparators = Regex("""(?i)\s*[,&]\s*|\s+(?:feat|ft|x)\.?\s+""")
    private val liveWords = Regex("""(?i)\b(live|concert|unplugged|in session|tour)\b""")
    private val isoDate = Regex("""\b(\d{4})-(\d{2})-(\d{2})\b""")

    /**
     * Lowercased title without bracketed parts ("(Official Video)", "[Remastered]") plus the
     * first credited artist, so one song from two sources gets one key.
     */
    fun trackKey(track: Track): String {
        val title = normalize(track.title.replace(bracketed, " ")).ifEmpty { normalize(track.title) }
        val artist = normalize(track.artist.split(artistSeparators).firstOrNull().orEmpty())
        return "$title|$artist"
    }

    /** The first track of each key, in order. */
    fun uniqueTracks(tracks: List<Track>): List<Track> = tracks.distinctBy(::trackKey)

    /**
     * Up to [limit] items: those neither on the previous shelf nor seen this session first, then
     * those only seen, then the previous shelf's; each group keeps its order.
     */
    fun <T> rotate(
        items: List<T>,
        previousKeys: List<String>,
        seenKeys: List<String>,
        limit: Int,
        key: (T) -> String?,
    ): List<T> {
        val previous = previousKeys.toSet()
        val seen = seenKeys.toSet()
        val (notPrevious, wasPrevious) = items.partition { key(it) !in previous }
        val (unseen, onlySeen) = notPrevious.partition { key(it) !in seen }
        return (unseen + onlySeen + wasPrevious).take(limit)
    }

    /** A title (or album) that names a live recording; whether it really is live can't be told. */
    fun isLiveCandidate(track: Track): Boolean =
        liveWords.containsMatchIn(track.title) || liveWords.containsMatchIn(track.album)

    /**
     * A release date (yyyy-MM-dd) in the track's album text that lies within the last
     * [RECENT_RELEASE_DAYS] days; a track without one is not recent.
     */
    fun hasRecentReleaseDate(track: Track): Boolean {
        val match = isoDate.find(track.album) ?: return false
        val date = runCatching { LocalDate.parse(match.value) }.getOrNull() ?: return false
        val age = ChronoUnit.DAYS.between(date, LocalDate.now())
        return age in 0..RECENT_RELEASE_DAYS
    }

    /** "June 2025": the month that search queries for fresh music name. */
    fun currentMonth(): String = SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(Date())

    /**
     * Pages through [queries] one after another (first page, then next pages while a token comes
     * back) until [limit] unique tracks are collected, reporting the list after every page. A
     * failing query ends only that query; if every page failed and nothing new was found, the
     * last failure is thrown.
     */
    suspend fun loadSearchPages(
        seed: List<Track>,
        queries: List<String>,
        loadFirstPage: suspend (String) -> Pair<List<Track>, String?>,
        loadNextPage: suspend (String) -> Pair<List<Track>, String?>,
        onProgress: (List<Track>) -> Unit,
        limit: Int = SEE_ALL_LIMIT,
    ): List<Track> {
        var collected = uniqueTracks(seed).take(limit)
        var failure: Exception? = null
        var anyPage = false
        for (query in queries) {
            if (collected.size >= limit) break
            try {
                var page = loadFirstPage(query)
                while (true) {
                    anyPage = true
                    collected = uniqueTracks(collected + page.first).take(limit)
                    onProgress(collected)
                    if (page.second == null || collected.size >= limit || page.first.isEmpty()) break
                    page = loadNextPage(query)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failure = e
            }
        }
        if (!anyPage && failure != null) throw failure
        return collected
    }

    private fun normalize(text: String): String =
        text.lowercase(Locale.ROOT).replace(nonWord, " ").trim()
}

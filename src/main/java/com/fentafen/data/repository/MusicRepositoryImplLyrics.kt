package com.fentafen.data.repository

import android.util.Log
import com.fentafen.data.local.db.TranslationEntity
import com.fentafen.data.lyrics.GlobalLyricTiming
import com.fentafen.data.lyrics.LrcLyricsParser
import com.fentafen.data.lyrics.hasLineTiming
import com.fentafen.data.lyrics.honestLyrics
import com.fentafen.data.lyrics.parsePlainLyrics
import com.fentafen.data.remote.HtmlEntities
import com.fentafen.data.remote.model.LrcResponse
import com.fentafen.data.repository.MusicRepositoryImpl.LyricCandidate
import com.fentafen.data.translation.loadLyricTranslations
import com.fentafen.data.translation.lyricsTranslationFingerprint
import com.fentafen.domain.model.LyricLine
import com.fentafen.domain.model.Track
import com.fentafen.domain.repository.AudioSourceType
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

// The lyrics and translation part of MusicRepositoryImpl: getLyrics and getLyricTranslations
// delegate here.

private const val LRCLIB_TIMEOUT_MS = 1_500L
/**
 * Cuts from a "feat", "ft" or "featuring" word to the end of the string, with an optional opening
 * bracket before it, so "Song (feat. X)" and "Song ft. X" both become "Song".
 */
private val FEATURING = Regex("""(?i)\s*[(\[]?\b(?:feat|ft|featuring)\b\.?\s+.*$""")
/**
 * Removes a bracketed group only when it holds a tag word, so "Song (Official Music Video)"
 * becomes "Song" but "Song (Live)" is kept.
 */
private val TITLE_NOISE =
    Regex("""(?i)\s*[(\[][^)\]]*\b(?:official|video|audio|lyrics?|visuali[sz]er|hd|4k|remaster(?:ed)?)\b[^)\]]*[)\]]""")

/** The title without "(Official Video)"-style tags and featured artists, for lyric lookups. */
internal fun cleanLyricsTitle(title: String): String =
    HtmlEntities.decode(title).replace(TITLE_NOISE, "").replace(FEATURING, "")
        .replace(Regex("\\s+"), " ").trim().ifEmpty { title.trim() }

/**
 * Drops featured artists but keeps every credited name; unlike the title, an artist that cleans to
 * nothing stays empty.
 */
internal fun cleanLyricsArtist(artist: String): String =
    HtmlEntities.decode(artist).replace(FEATURING, "").replace(Regex("\\s+"), " ").trim()

/** The first of several credited artists ("A, B & C" gives "A"). */
internal fun primaryLyricsArtist(artist: String): String =
    cleanLyricsArtist(artist).split(",", "&").first().trim()

/**
 * Word-synced lyrics (LrcMux) first, then the primary source (the disk cache or Musixmatch), then
 * the fallback chain; see [loadPrimaryLyrics]. Timed results are cached for the primary step, and
 * the server's per-song timing correction is applied to what is returned.
 */
internal suspend fun MusicRepositoryImpl.lyricsFor(
    trackId: String,
    title: String,
    artist: String,
    sourceType: AudioSourceType,
    sourceId: String?,
    durationMs: Long,
): List<LyricLine> {
    val cleanTitle = cleanLyricsTitle(title)
    val cleanArtist = cleanLyricsArtist(artist)
    // The fingerprint uses the cleaned title and artist, so tagged and untagged uploads of one
    // song can share cached lyrics.
    val fingerprint = wordSyncCache.buildFingerprint(cleanTitle, cleanArtist, durationMs, trackId)
    // A missing or blank source id falls back to the track id.
    val effectiveSourceId = sourceId?.takeIf { it.isNotBlank() } ?: trackId
    // NewPipe plays YouTube videos, and an unresolved track with a video id is a YouTube one.
    val effectiveSource = when {
        sourceType == AudioSourceType.NEWPIPE -> AudioSourceType.YOUTUBE
        // Only UNKNOWN is re-checked; a track already typed as JIOSAAVN stays so even if its id
        // looks like a video id.
        sourceType == AudioSourceType.UNKNOWN && MusicRepositoryImpl.YOUTUBE_VIDEO_ID.matches(effectiveSourceId) ->
            AudioSourceType.YOUTUBE
        else -> sourceType
    }
    val resolution = loadPrimaryLyrics(
        primary = { cachedOrMusixmatchLyrics(fingerprint, cleanTitle, cleanArtist, durationMs, title) },
        fallback = { fallbackLyricsAfterYield(trackId, title, artist, effectiveSource, effectiveSourceId, durationMs) },
        legacy = { wordSyncedLyrics(fingerprint, title, cleanArtist, durationMs) },
        durationMs = durationMs,
    )
    val lines = resolution.lines
    // What the primary step gave is already cached or comes from Musixmatch again.
    if (!resolution.fromPrimary && hasLineTiming(lines)) primaryLyricsDiskCache.saveAlignment(fingerprint, lines)
    // The offset is applied after saving, so the disk cache always holds unshifted lines.
    return withLyricTimingOffset(lines, GlobalLyricTiming.offsetFor(trackId))
}

/**
 * Shifts timed lines and their word cues by [offsetMs] (a positive correction shows them later),
 * never below zero; untimed lyrics are returned as they are.
 */
internal fun withLyricTimingOffset(lines: List<LyricLine>, offsetMs: Long): List<LyricLine> {
    // A zero offset or untimed lyrics give back the same list instance.
    if (offsetMs == 0L || !hasLineTiming(lines)) return lines
    // Shifted times clamp at zero: a line at 300 ms with an offset of -500 ms starts at 0, so
    // several early lines can share 0.
    fun shift(ms: Long) = (ms + offsetMs).coerceAtLeast(0L)
    return lines.map { line ->
        line.copy(
            timestampMs = shift(line.timestampMs),
            wordCues = line.wordCues?.map { it.copy(startMs = shift(it.startMs), endMs = shift(it.endMs)) },
        )
    }
}

/**
 * Same-source lyrics (YouTube captions, Saavn by id) when they are timed; else the LRCLIB fast
 * path, whose synced match ends the search; else the provider race, whose best candidate wins.
 * Untimed same-source text and lyrics.ovh are the last resorts.
 */
internal suspend fun MusicRepositoryImpl.getFallbackLyrics(
    trackId: String,
    title: String,
    artist: String,
    audioSource: AudioSourceType,
    audioSourceId: String,
    durationMs: Long,
): List<LyricLine>? {
    val cleanTitle = cleanLyricsTitle(title)
    val primaryArtist = primaryLyricsArtist(artist)
    val sameSource = when (audioSource) {
        AudioSourceType.YOUTUBE -> sameSourceLyrics(audioSourceId)
        AudioSourceType.JIOSAAVN -> fetchSameSourceLyrics(audioSourceId)
        else -> null
    }
    // Untimed same-source text is kept, but only as a last resort after every other provider.
    if (sameSource != null && hasLineTiming(sameSource)) return sameSource

    // When fastCandidate returns null, whatever it left in this holder still joins the candidates
    // below.
    val retainedLrcCandidate = Ref.ObjectRef<LyricCandidate?>()
    // An unknown or non-positive duration becomes null rather than 0 seconds; 215000 ms gives
    // 215.0.
    val durationSec = durationMs.takeIf { it > 0L }?.div(1000.0)
    val fast = fastCandidate(retainedLrcCandidate, primaryArtist, cleanTitle, durationSec, durationMs)
    // Only a synced fast result ends the search; a plain one has to compete with the other
    // providers.
    if (fast?.isSynced == true) return fast.lines

    val candidates = searchExternalLyricCandidates(cleanTitle, primaryArtist, durationMs, audioSourceId, audioSource) +
        listOfNotNull(fast ?: retainedLrcCandidate.element)
    val best = pickLyricCandidate(candidates)
    Log.d("MusicRepository", "Lyrics fallback for $trackId: ${candidates.size} candidates")
    // Order of last resorts: the best candidate, then untimed same-source text, then lyrics.ovh.
    return best?.lines ?: sameSource ?: fetchOvhLyrics(primaryArtist, cleanTitle)
}

/** Timed lyrics beat untimed ones, then the lower tier, then the more reliable provider; ties keep list order. */
internal fun pickLyricCandidate(candidates: List<LyricCandidate>): LyricCandidate? =
    candidates.sortedWith(
        compareByDescending<LyricCandidate> { it.isSynced }
            .thenBy { it.priority }
            .thenByDescending { it.reliability }
    ).firstOrNull()

/** A candidate from a provider's lines, or null when they hold nothing to show. */
internal fun MusicRepositoryImpl.buildCandidate(
    lines: List<LyricLine>?,
    priority: Int,
    reliability: Double,
): LyricCandidate? {
    // Null lines, or lines that honestLyrics reduces to nothing, give no candidate, so empty
    // results never win the race.
    val honest = lines?.let { honestLyrics(it) }?.takeIf { it.isNotEmpty() } ?: return null
    return LyricCandidate(honest, hasLineTiming(honest), priority, reliability)
}

/** Runs one LRCLIB request within [timeoutMs]; a failure or timeout gives null. */
internal suspend fun <T> MusicRepositoryImpl.lrcLibCall(
    timeoutMs: Long = LRCLIB_TIMEOUT_MS,
    block: suspend () -> T,
): T? = try {
    // A timeout gives null without throwing, and so does a block that returns null; callers cannot
    // tell the two apart.
    withTimeoutOrNull(timeoutMs) { block() }
} catch (e: Exception) {
    // Cancellation is rethrown before logging; only other failures become null.
    rethrowCancellation(e)
    Log.d("MusicRepository", "LRCLIB unavailable", e)
    null
}

/**
 * The LRCLIB record that best matches title, artist and duration: a synced one must pass synced
 * acceptance, a plain one plain acceptance; synced records win, then the higher score.
 */
internal fun MusicRepositoryImpl.bestLrcLibCandidate(
    cleanTitle: String,
    primaryArtist: String,
    durationMs: Long,
    candidates: List<LrcResponse>,
): LyricCandidate? = candidates
    .filter { !it.instrumental }
    .mapNotNull { record ->
        val score = LyricsVerifier.candidateScore(
            cleanTitle, primaryArtist, record.trackName, record.artistName, record.duration, durationMs
        )
        // Synced text counts only if the score passes synced acceptance; otherwise the plain text
        // is tried against plain acceptance, so each record gives at most one candidate.
        val synced = record.syncedLyrics?.takeIf { it.isNotBlank() && LyricsVerifier.isSyncedAcceptance(score) }
            ?.let { buildCandidate(LrcLyricsParser.parse(it), priority = 1, reliability = 0.9) }
        val candidate = synced
            ?: record.plainLyrics?.takeIf { it.isNotBlank() && LyricsVerifier.isPlainAcceptance(score) }
                ?.let { buildCandidate(parsePlainLyrics(it), priority = 1, reliability = 0.6) }
        // The score is kept so that, among synced records, the closest match wins.
        candidate?.let { it to score }
    }
    .sortedWith(compareByDescending<Pair<LyricCandidate, Double>> { it.first.isSynced }.thenByDescending { it.second })
    .firstOrNull()?.first

/** Whether the recording Musixmatch matched is the one asked for. */
internal fun MusicRepositoryImpl.musixmatchMatchIsOurs(
    title: String,
    expectedArtist: String,
    returnedTitle: String?,
    returnedArtist: String?,
    returnedDurationSec: Double?,
    durationMs: Long,
): Boolean = LyricsVerifier.isPlainAcceptance(
    LyricsVerifier.candidateScore(title, expectedArtist, returnedTitle, returnedArtist, returnedDurationSec, durationMs)
)

internal suspend fun MusicRepositoryImpl.fetchNetEaseLyrics(
    query: String,
    expectedTitle: String,
    expectedArtist: String,
    durationMs: Long,
): List<LyricLine>? = coroutineScope {
    // coroutineScope makes any work started by the fetch finish, or fail, before this function
    // returns.
    with(NetEaseLyricsFetch(query, this@fetchNetEaseLyrics, expectedTitle, expectedArtist, durationMs)) { invoke() }
}

/**
 * Translations of [lyrics] into [language] by line index: lines kept in the translation table
 * first, then Musixmatch's community translations, then the machine translator line by line; new
 * lines are stored under the song's lyric fingerprint. Null when nothing could be translated.
 */
internal suspend fun MusicRepositoryImpl.lyricTranslationsFor(
    track: Track,
    lyrics: List<LyricLine>,
    language: String,
): Map<Int, String>? {
    val fingerprint = lyricsTranslationFingerprint(track.id, lyrics)
    // Insertion order follows the order in which onLine reports lines.
    val translated = linkedMapOf<Int, String>()
    loadLyricTranslations(
        lyrics = lyrics,
        cached = { index -> translationDao?.getTranslation(language, fingerprint, index) },
        community = {
            musixmatchLyrics.translations(cleanLyricsTitle(track.title), primaryLyricsArtist(track.artist), lyrics, language)
        },
        translate = { text -> lyricsTranslator.translate(text, language, "auto") },
        save = { index, text -> translationDao?.insertTranslation(TranslationEntity(language, fingerprint, index, text)) },
        onLine = { index, text -> translated[index] = text },
    )
    // Null rather than an empty map when no line was translated.
    return translated.takeIf { it.isNotEmpty() }
}

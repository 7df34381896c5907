/*
 * Fills in translations for lyric lines from three sources in turn: cached text, a community map,
 * then per-line machine translation. A shared set of filled indices makes each later source skip
 * lines already done, and only community and machine results are passed to save. It returns
 * eligible, translated and machine-translated counts.
 */
package com.fentafen.data.translation

import com.fentafen.domain.model.LyricLine
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

suspend fun loadLyricTranslations(
    lyrics: List<LyricLine>,
    startIndex: Int = 0,
    cached: suspend (Int) -> String?,
    community: suspend () -> Map<Int, String>,
    translate: suspend (String) -> String?,
    save: suspend (Int, String) -> Unit,
    onLine: (Int, String) -> Unit
): LyricTranslationSummary {
    // Only non-blank, non-instrumental lines are eligible, and accept rejects any other index.
    val eligible = lyrics.indices.filter { lyrics[it].words.isNotBlank() && !lyrics[it].isInstrumental }
    val translated = mutableSetOf<Int>()

    suspend fun accept(index: Int, text: String, persist: Boolean) {
        coroutineContext.ensureActive()
        // Rejects blank text, text over 2,000 characters and indices already filled, so the first
        // source that supplies a line keeps it.
        if (index !in eligible || text.isBlank() || text.length > 2_000 || index in translated) return
        translated += index
        onLine(index, text)
        if (persist) save(index, text)
    }

    eligible.forEach { index ->
        cached(index)?.let { accept(index, it, persist = false) }
    }
    // If the cache covers every eligible line, the community and translate calls are never made.
    if (translated.size == eligible.size) {
        return LyricTranslationSummary(eligible.size, translated.size, machineTranslatedCount = 0)
    }

    // A failed community lookup becomes an empty map, but cancellation is rethrown so the caller's
    // cancel still stops the load.
    val communityTranslations = try {
        community()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        emptyMap()
    }
    communityTranslations.forEach { (index, text) -> accept(index, text, persist = true) }

    // Start translating at the current line and wrap around to the beginning.
    val order = eligible.sortedBy { index ->
        if (index >= startIndex) index - startIndex else lyrics.size + index - startIndex
    }
    var consecutiveFailures = 0
    var machineTranslated = 0
    for (index in order) {
        coroutineContext.ensureActive()
        if (index in translated) continue
        val line = lyrics[index]
        val text = try {
            translate(line.words)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }

        // Output whose key matches the source's key counts as a failure, and three failures in a
        // row end the loop.
        if (text == null || text.isBlank() || translationTextKey(text) == translationTextKey(line.words)) {
            consecutiveFailures += 1
            if (consecutiveFailures >= 3) break
        } else {
            consecutiveFailures = 0
            // machineTranslatedCount counts only successful translations, not failed calls.
            machineTranslated += 1
            accept(index, text, persist = true)
        }
        // Pauses 150 ms after every attempt, failed ones included.
        delay(150)
    }

    return LyricTranslationSummary(
        eligibleCount = eligible.size,
        translatedCount = translated.size,
        machineTranslatedCount = machineTranslated
    )
}

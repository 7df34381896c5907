/*
 * Collects playlist cards from an arbitrary InnerTube JSON tree by walking it depth-first and
 * turning each musicTwoRowItemRenderer with a playlist-shaped ID into a CatalogPlaylist. parse
 * creates an insertion-ordered map and a visit counter and passes both down through parseWalk,
 * which stops on depth, node-count or result-count bounds. parseCard extracts the fields, using
 * parseText to flatten text runs. Results keep first-seen order, and duplicate IDs are dropped.
 */
package com.fentafen.data.remote

import com.fentafen.domain.model.CatalogPlaylist
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlin.jvm.internal.Ref

internal object YouTubePlaylistCatalog {

    /**
     * The root is depth 0; nodes nested deeper than this are not examined.
     */
    private const val MAX_WALK_DEPTH = 30

    /**
     * Budget shared across the whole walk through one counter, so sibling branches draw from the
     * same total.
     */
    private const val MAX_VISITED_NODES = 6_000

    /**
     * matches() requires the whole string to fit: an optional VL, one of three prefixes, then at
     * least six ID characters, e.g. "PLabc123" passes while "PLabc" fails.
     */
    private val playlistId = Regex("(?:VL)?(?:PL|RDCLAK|OLAK5uy_)[A-Za-z0-9_-]{6,}")

    /**
     * Captures a number of up to seven digits or commas before "songs" or "tracks", e.g. "1,250
     * songs" captures "1,250".
     */
    private val count =
        Regex("\\b([0-9][0-9,]{0,6})\\s+(?:songs|tracks)\\b", RegexOption.IGNORE_CASE)

    /**
     * limit is clamped to 0..24 both here and during the walk, so a limit of 50 still yields at
     * most 24 items and a negative limit yields an empty list.
     */
    fun parse(
        root: JsonElement,
        limit: Int = 24,
    ): List<CatalogPlaylist> {

        // Keys deduplicate a playlist seen in several places, and insertion order keeps results in
        // traversal order.
        val result = linkedMapOf<String, CatalogPlaylist>()

        // A mutable box lets every recursive call increment one shared counter.
        val visitedNodeCount = Ref.IntRef()

        parseWalk(
            visitedNodeCount,
            result,
            limit,
            root,
            depth = 0,
        )

        return result.values
            .take(
                limit.coerceIn(
                    0,
                    24,
                ),
            )
    }

    private fun parseWalk(
        visitedNodeCount: Ref.IntRef,
        result: MutableMap<String, CatalogPlaylist>,
        limit: Int,
        element: JsonElement,
        depth: Int,
    ) {

        // The depth test runs first, so calls that are too deep do not consume budget; otherwise
        // the counter is incremented before comparison, so the 6,001st visit returns.
        if (
            depth > MAX_WALK_DEPTH ||

            ++visitedNodeCount.element > MAX_VISITED_NODES ||

            result.size >=
            limit.coerceIn(
                0,
                24,
            )
        ) return

        // Primitives and JSON nulls match neither branch and end the recursion.
        if (element.isJsonObject) {

            val value = element.asJsonObject

            // The card is parsed before its children are walked; the walk then also descends into
            // the card itself, so nested cards are still found.
            value.getAsJsonObject("musicTwoRowItemRenderer")
                ?.let { parseCard(result, it) }

            for (entry in value.entrySet()) {

                parseWalk(
                    visitedNodeCount,
                    result,
                    limit,
                    entry.value,
                    depth + 1,
                )
            }

        } else if (element.isJsonArray) {

            for (child in element.asJsonArray) {

                parseWalk(
                    visitedNodeCount,
                    result,
                    limit,
                    child,
                    depth + 1,
                )
            }
        }
    }

    private fun parseCard(
        result: MutableMap<String, CatalogPlaylist>,
        card: JsonObject,
    ) {

        // Cards without a navigationEndpoint are ignored.
        val endpoint =
            card.getAsJsonObject("navigationEndpoint")
                ?: return

        val browseId =
            endpoint
                .getAsJsonObject("browseEndpoint")
                ?.get("browseId")
                ?.asString

        val watchPlaylistId =
            endpoint
                .getAsJsonObject("watchPlaylistEndpoint")
                ?.get("playlistId")
                ?.asString

        // A browseId takes priority; if it fails the pattern, the card is dropped even when the
        // watchPlaylistEndpoint ID would match.
        val sourcePlaylistId =
            (browseId ?: watchPlaylistId)
                ?.takeIf { playlistId.matches(it) }
                ?: return

        // Trimmed and capped at 240 characters; a blank title drops the card.
        val title =
            parseText(card["title"])
                .trim()
                .take(
                    240,
                )

        if (title.isBlank()) return

        // Normalizes the key so "PLabc123" and "VLPLabc123" from different cards map to the same
        // entry.
        val browsePlaylistId =
            if (
                sourcePlaylistId.startsWith("VL")
            ) {

                sourcePlaylistId

            } else {

                "VL$sourcePlaylistId"
            }

        val subtitle =
            parseText(card["subtitle"])
                .trim()
                .take(
                    240,
                )

        // The thumbnailRenderer array is preferred, with the top-level thumbnail array as
        // fallback; the last entry is used, and a non-object entry or a non-string or blank url
        // gives null.
        val thumbnail =
            (
                    card
                        .getAsJsonObject("thumbnailRenderer")
                        ?.getAsJsonObject("musicThumbnailRenderer")
                        ?.getAsJsonObject("thumbnail")
                        ?.getAsJsonArray("thumbnails")

                            ?: card
                        .getAsJsonObject("thumbnail")
                        ?.getAsJsonArray("thumbnails")
                    )
                ?.lastOrNull()
                ?.takeIf { it.isJsonObject }
                ?.asJsonObject
                ?.get("url")
                ?.takeIf { it.isJsonPrimitive }
                ?.asString
                ?.takeIf { it.isNotBlank() }

        // Commas are stripped before parsing, so "1,250 tracks" gives 1250; no match gives null.
        val trackCount =
            count
                .find(subtitle)
                ?.groupValues
                ?.get(1)
                ?.replace(",", "")
                ?.toIntOrNull()

        // The first card seen for an ID is kept; later duplicates cannot overwrite its fields.
        result.putIfAbsent(
            browsePlaylistId,

            CatalogPlaylist(
                id = browsePlaylistId,

                title = title,

                subtitle = subtitle,

                thumbnailUrl = thumbnail,

                trackCount = trackCount,
            ),
        )
    }

    /**
     * Joins the text of all runs with no separator, e.g. "Album", " • ", "Artist" becomes "Album •
     * Artist"; without runs it falls back to simpleText, and a missing or non-object element gives
     * "".
     */
    private fun parseText(element: JsonElement?): String {

        if (
            element == null ||

            !element.isJsonObject
        ) return ""

        val value =
            element.asJsonObject

        return value
            .getAsJsonArray("runs")
            ?.joinToString("") {

                // A non-object run or non-primitive text contributes an empty string instead of
                // aborting the join.
                it.takeIf { run ->
                    run.isJsonObject
                }
                    ?.asJsonObject
                    ?.get("text")
                    ?.takeIf { text ->
                        text.isJsonPrimitive
                    }
                    ?.asString
                    .orEmpty()
            }

            ?: value
                .get("simpleText")
                ?.let {

                    // A non-primitive simpleText yields null and therefore the final empty-string
                    // default.
                    it.takeIf { value ->
                        value.isJsonPrimitive
                    }?.asString
                }

            ?: ""
    }
}

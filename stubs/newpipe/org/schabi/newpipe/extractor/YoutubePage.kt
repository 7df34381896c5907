package org.schabi.newpipe.extractor

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import java.io.StringReader
import org.schabi.newpipe.extractor.exceptions.ExtractionException

/** Fetching a YouTube page and reading the JSON objects that its scripts assign. */
internal object YoutubePage {
    private val HEADERS = mapOf(
        "Accept-Language" to listOf("en-GB, en;q=0.9"),
        "User-Agent" to listOf("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0"),
    )

    fun fetch(url: String): String {
        // NewPipe.getDownloader in this stub throws IllegalStateException when init was never
        // called, while NewPipe Extractor's returns null. So a missing init fails here before any
        // request is made.
        val response = NewPipe.getDownloader().get(url, HEADERS)
        if (response.responseCode != 200) {
            throw ExtractionException("Could not fetch $url: HTTP ${response.responseCode}")
        }
        return response.responseBody
    }

    /** Reads the object assigned to [variable] in the page, e.g. `var ytInitialData = {...};`. */
    fun initialJson(html: String, variable: String): JsonObject {
        val marker = Regex("""\b${Regex.escape(variable)}\s*=\s*\{""").find(html)
            ?: throw ExtractionException("Could not find $variable in the page")
        val reader = JsonReader(StringReader(html.substring(marker.range.last)))
        reader.isLenient = true
        return JsonParser.parseReader(reader).asJsonObject
    }

    fun JsonObject.obj(name: String): JsonObject? = get(name)?.takeIf { it.isJsonObject }?.asJsonObject

    fun JsonObject.array(name: String): List<JsonElement> =
        get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.toList().orEmpty()

    fun JsonObject.string(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

    /** Text as YouTube writes it: `{simpleText}` or `{runs: [{text}]}`. */
    fun JsonObject.text(name: String): String? {
        val value = obj(name) ?: return null
        return value.string("simpleText") ?: value.array("runs").joinToString("") {
            it.asJsonObject.string("text").orEmpty()
        }.ifEmpty { null }
    }

    fun JsonObject.thumbnails(): List<Image> =
        (obj("thumbnail") ?: this).array("thumbnails").map {
            val t = it.asJsonObject
            Image(t.string("url").orEmpty(), t.get("height")?.asInt ?: -1, t.get("width")?.asInt ?: -1)
        }
}

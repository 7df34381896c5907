/*
 * The SponsorBlock-style skip-segment host of the replacement server: `/api/skipSegments?videoID=..&categories=[..]`
 * answers the segments that stubs/skip-segments.json lists for the video, filtered to the asked
 * categories, in the host's own shape; a video with none gets 404 as the real host does.
 */
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

class SkipSegmentsHost(file: File) {
    private val segments: JsonObject = JsonParser.parseString(file.readText()).asJsonObject

    fun register(server: ReplacementServer) = server.host(HOST, ::handle)

    private fun handle(call: Call) {
        if (call.path != "/api/skipSegments") return call.text(404, "Not Found")
        val videoId = call.query["videoID"] ?: return call.text(400, "videoID is required")
        val categories = call.query["categories"]?.let { raw ->
            JsonParser.parseString(raw).asJsonArray.map { it.asString }.toSet()
        } ?: setOf("sponsor")
        val answer = JsonArray()
        segments.getAsJsonArray(videoId)?.forEachIndexed { index, entry ->
            val item = entry.asJsonObject
            val category = item.get("category").asString
            if (category !in categories) return@forEachIndexed
            answer.add(JsonObject().apply {
                add("segment", item.getAsJsonArray("segment"))
                addProperty("category", category)
                // This stub always sends actionType skip and ignores any actionTypes query, while
                // the real host reports each segment's own type.
                addProperty("actionType", "skip")
                addProperty("UUID", "$videoId-$index")
                addProperty("videoDuration", 0)
            })
        }
        if (answer.isEmpty) call.text(404, "Not Found") else call.json(200, Gson().toJson(answer))
    }

    private companion object {
        const val HOST = "sponsor.ajay.app"
    }
}

package org.schabi.newpipe.extractor.playlist

import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.YoutubePage
import org.schabi.newpipe.extractor.YoutubePage.array
import org.schabi.newpipe.extractor.YoutubePage.obj
import org.schabi.newpipe.extractor.YoutubePage.string
import org.schabi.newpipe.extractor.YoutubePage.text
import org.schabi.newpipe.extractor.YoutubePage.thumbnails
import org.schabi.newpipe.extractor.exceptions.ExtractionException
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import com.google.gson.JsonObject

/** A playlist's title and videos, read from the initial data of its page. */
class PlaylistInfo(
    val id: String,
    val name: String?,
    val relatedItems: List<InfoItem>,
) {
    companion object {
        private val LIST_ID = Regex("""[?&]list=([A-Za-z0-9_-]+)""")

        @JvmStatic
        fun getInfo(service: StreamingService, url: String): PlaylistInfo {
            val id = LIST_ID.find(url)?.groupValues?.get(1)
                ?: throw ExtractionException("Not a ${service.name} playlist URL: $url")
            val data = YoutubePage.initialJson(YoutubePage.fetch("https://www.youtube.com/playlist?list=$id"), "ytInitialData")
            val items = mutableListOf<InfoItem>()
            // This stub keeps only the videos embedded in the first page and offers no next page.
            // NewPipe Extractor's PlaylistInfo also carries a nextPage for loading the rest of a
            // long playlist.
            collectVideos(data, service, items)
            return PlaylistInfo(
                id = id,
                name = data.obj("metadata")?.obj("playlistMetadataRenderer")?.string("title"),
                relatedItems = items,
            )
        }

        /** The videos are the `playlistVideoRenderer` objects, wherever the page nests them. */
        private fun collectVideos(node: JsonObject, service: StreamingService, into: MutableList<InfoItem>) {
            for ((key, value) in node.entrySet()) {
                if (key == "playlistVideoRenderer" && value.isJsonObject) {
                    val video = value.asJsonObject
                    val videoId = video.string("videoId") ?: continue
                    into += StreamInfoItem(
                        serviceId = service.serviceId,
                        url = "https://www.youtube.com/watch?v=$videoId",
                        name = video.text("title").orEmpty(),
                        uploaderName = video.text("shortBylineText"),
                        duration = video.string("lengthSeconds")?.toLongOrNull() ?: -1L,
                    ).apply { thumbnails = video.thumbnails() }
                } else if (value.isJsonObject) {
                    collectVideos(value.asJsonObject, service, into)
                } else if (value.isJsonArray) {
                    value.asJsonArray.filter { it.isJsonObject }.forEach { collectVideos(it.asJsonObject, service, into) }
                }
            }
        }
    }
}

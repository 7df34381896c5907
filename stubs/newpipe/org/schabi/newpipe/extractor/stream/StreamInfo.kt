package org.schabi.newpipe.extractor.stream

import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.YoutubePage
import org.schabi.newpipe.extractor.YoutubePage.array
import org.schabi.newpipe.extractor.YoutubePage.obj
import org.schabi.newpipe.extractor.YoutubePage.string
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException
import org.schabi.newpipe.extractor.exceptions.ExtractionException

/** A video's playable streams, read from the player response in its watch page. */
class StreamInfo(
    val id: String,
    val name: String,
    val uploaderName: String,
    val duration: Long,
    val audioStreams: List<AudioStream>,
    val videoStreams: List<VideoStream>,
) {
    companion object {
        /**
         * Only v=, youtu.be/ and /shorts/ URLs with an 11-character id are recognised here.
         * NewPipe Extractor's YouTube link handler also accepts other forms, such as /embed/ URLs.
         */
        private val VIDEO_ID = Regex("""(?:[?&]v=|youtu\.be/|/shorts/)([A-Za-z0-9_-]{11})""")

        @JvmStatic
        fun getInfo(service: StreamingService, url: String): StreamInfo {
            val id = VIDEO_ID.find(url)?.groupValues?.get(1)
                ?: throw ExtractionException("Not a ${service.name} video URL: $url")
            val html = YoutubePage.fetch("https://www.youtube.com/watch?v=$id")
            val player = YoutubePage.initialJson(html, "ytInitialPlayerResponse")
            val playability = player.obj("playabilityStatus")
            // Every status other than OK gives a plain ContentNotAvailableException in this stub.
            // NewPipe Extractor throws subclasses such as AgeRestrictedContentException or
            // PrivateContentException for those cases.
            if (playability?.string("status") != "OK") {
                throw ContentNotAvailableException(playability?.string("reason") ?: "Video $id is not available")
            }
            val details = player.obj("videoDetails")
            val streaming = player.obj("streamingData")
                ?: throw ExtractionException("No streaming data for $id")
            // Formats whose URL is hidden behind a signature cipher can't be used here.
            val audio = streaming.array("adaptiveFormats").map { it.asJsonObject }
                .filter { it.string("mimeType").orEmpty().startsWith("audio/") && it.string("url") != null }
                .map {
                    AudioStream(
                        content = it.string("url")!!,
                        itag = it.get("itag")?.asInt ?: -1,
                        bitrate = it.get("averageBitrate")?.asInt ?: it.get("bitrate")?.asInt ?: 0,
                        mimeType = it.string("mimeType").orEmpty(),
                    )
                }
            val video = streaming.array("formats").map { it.asJsonObject }
                .filter { it.string("url") != null }
                .map {
                    VideoStream(
                        content = it.string("url")!!,
                        itag = it.get("itag")?.asInt ?: -1,
                        resolution = it.string("qualityLabel").orEmpty(),
                        mimeType = it.string("mimeType").orEmpty(),
                    )
                }
            return StreamInfo(
                id = id,
                name = details?.string("title").orEmpty(),
                uploaderName = details?.string("author").orEmpty(),
                duration = details?.string("lengthSeconds")?.toLongOrNull() ?: 0L,
                audioStreams = audio,
                videoStreams = video,
            )
        }
    }
}

/** An audio-only stream; [content] is its URL. */
class AudioStream(val content: String, val itag: Int, val bitrate: Int, val mimeType: String)

/** A progressive (audio and video) stream; [content] is its URL. */
class VideoStream(val content: String, val itag: Int, val resolution: String, val mimeType: String)

/*
 * Replacement for NewPipe Extractor (org.schabi.newpipe.extractor), which no registry here serves.
 * It holds only the classes and members that the app calls, and does their work the same way:
 * pages are fetched through the app's [Downloader] and the stream and playlist data is read out of
 * the JSON that YouTube embeds in them.
 */
package org.schabi.newpipe.extractor

import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.exceptions.ExtractionException

object NewPipe {
    @Volatile
    private var downloader: Downloader? = null

    private val youtube = StreamingService(0, "YouTube")

    @JvmStatic
    fun init(d: Downloader) {
        downloader = d
    }

    /**
     * This throws when init was not called, whereas the library's getDownloader returns null.
     */
    @JvmStatic
    fun getDownloader(): Downloader =
        downloader ?: throw IllegalStateException("NewPipe.init was not called")

    /** Only YouTube (service id 0) is provided. */
    @JvmStatic
    fun getService(serviceId: Int): StreamingService {
        if (serviceId != youtube.serviceId) throw ExtractionException("No service with id $serviceId")
        return youtube
    }
}

class StreamingService(val serviceId: Int, val name: String)

/** A thumbnail or other picture. */
class Image(val url: String, val height: Int = -1, val width: Int = -1)

/** One entry of a list page (a playlist's videos). */
abstract class InfoItem(val serviceId: Int, val url: String, val name: String) {
    var thumbnails: List<Image> = emptyList()
}

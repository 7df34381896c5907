package org.schabi.newpipe.extractor.stream

import org.schabi.newpipe.extractor.InfoItem

/** A video as a list page shows it. */
class StreamInfoItem(
    serviceId: Int,
    url: String,
    name: String,
    val uploaderName: String?,
    val duration: Long,
) : InfoItem(serviceId, url, name)

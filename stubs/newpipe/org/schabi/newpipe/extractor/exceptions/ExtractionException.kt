package org.schabi.newpipe.extractor.exceptions

/** The page could not be fetched or did not hold the expected data. */
open class ExtractionException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** The page was read but its content can't be played (removed, private, ...). */
class ContentNotAvailableException(message: String) : ExtractionException(message)

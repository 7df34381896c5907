/*
 * Content-type function that returns null for every item, whatever it is given.
 */
package com.fentafen.presentation.explore

internal object PodcastsItemNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

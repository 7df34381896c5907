/*
 * Key function that returns null for every item, whatever is passed.
 */
package com.fentafen.presentation.more

internal object NoItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}

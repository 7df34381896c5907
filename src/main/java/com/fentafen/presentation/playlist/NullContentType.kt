/*
 * A content-type function that ignores its item and always returns null.
 */
package com.fentafen.presentation.playlist

object NullContentType : (Any?) -> Any? { override fun invoke(item: Any?) = null }

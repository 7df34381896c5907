/*
 * A single shared action that does nothing when invoked.
 */
package com.fentafen.presentation.lyrics

private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}

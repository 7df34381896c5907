package com.fentafen

import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric

/**
 * The texts that [content] shows in an activity of its own, measured and laid out here rather
 * than by a frame: after an earlier test's composition in the same JVM, frames may not run a
 * new composition's updates (see ExploreTest.discoverComposes), or may run an endless animation.
 */
fun shownTexts(content: @Composable () -> Unit): List<String> {
    // Depth-first over the unmerged tree: a node's own texts come before its children's.
    fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.texts() }
    val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    try {
        val activity = controller.get().apply { setContent(content = content) }
        // setContent puts one view under android.R.id.content; its first child is the Compose root
        // cast below.
        val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        view.layOutAtScreenSize()
        return (view.getChildAt(0) as RootForTest).semanticsOwner.unmergedRootSemanticsNode.texts()
    } finally {
        // In finally, so the activity and its composition are torn down even when a cast or the
        // layout throws.
        controller.pause().stop().destroy()
    }
}

/** Measures and lays out this view at the screen's size, without waiting for a frame. */
fun View.layOutAtScreenSize() {
    val (width, height) = resources.displayMetrics.let { it.widthPixels to it.heightPixels }
    measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    layout(0, 0, width, height)
}

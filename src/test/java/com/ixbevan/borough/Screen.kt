package com.ixbevan.borough

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Shadows.shadowOf

// Finds and drives Compose nodes through compose-ui's semantics: Compose's test artifacts are not served.

private fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
    ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

/** The texts, typed text and descriptions of a merged node. */
fun SemanticsNode.words(): List<String> = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
    listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
    config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

/** Advances the main looper a frame, lays out as a draw would, then returns the merged nodes in order. */
fun Activity.nodes(): List<SemanticsNode> {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    val compose = root(window.decorView)!!
    compose.measureAndLayoutForTest()
    return compose.semanticsOwner.getAllSemanticsNodes(true)
}

/** Waits (real time, while advancing Robolectric's clock) for a node showing [text]. */
fun Activity.node(text: String): SemanticsNode {
    val end = System.currentTimeMillis() + 5_000
    while (true) {
        nodes().firstOrNull { text in it.words() }?.let { return it }
        check(System.currentTimeMillis() < end) { "no node with text '$text' in " + nodes().map { it.words() } }
        Thread.sleep(10)
    }
}

fun SemanticsNode.click() {
    config[SemanticsActions.OnClick].action!!()
}

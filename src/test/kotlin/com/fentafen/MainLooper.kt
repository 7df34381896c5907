package com.fentafen

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (and real time, for the network) until [done] holds; fails after [seconds]. */
fun waitFor(seconds: Int = 30, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        // The deadline is checked only while [done] is false, so a condition that already holds
        // never fails, even at zero seconds.
        check(System.currentTimeMillis() < end) { "timed out" }
        // Moves the looper's clock and real time by the same 50 ms, so posted work and network
        // replies keep pace.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }
}

/** Runs the main looper and real time together for [millis]. */
fun idle(millis: Long) {
    // Whole 50 ms steps only: 120 ms runs two steps (100 ms), and anything under 50 ms runs none.
    repeat((millis / 50).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }
}

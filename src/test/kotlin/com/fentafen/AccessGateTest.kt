/*
 * Tests that checkAccessGate lets an onboarded user through only on an allowing answer from the
 * access server, and falls back to NeedsLogin when offline, when the host cannot be reached or
 * when the answer breaks off. Each test signs in and completes onboarding through gate, which runs
 * the check with the shared state, the online flag and a callback that receives a ban. The class
 * rule starts the replacement server for the whole class. Tests that point the host base elsewhere
 * restore it in finally, so later tests reach the replacement server again.
 */
package com.fentafen

import androidx.compose.runtime.mutableStateOf
import com.fentafen.data.remote.AccessDecision
import com.fentafen.presentation.onboarding.AccessGateState
import com.fentafen.presentation.onboarding.BanNotice
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.server.ReplacementServerRule

/** The access gate's decisions against the replacement access server (stubs/app/bans.json bans banned@example.com). */
@RunWith(RobolectricTestRunner::class)
class AccessGateTest {
    private val deps get() = FentaFenApplication.dependencies
    private val state = mutableStateOf<AccessGateState>(AccessGateState.Checking)
    private val online = mutableStateOf(true)
    private var banned: AccessDecision.Banned? = null

    /**
     * runBlocking makes the test wait for the check, and withTimeout turns a check that never
     * finishes into a failure after 20 seconds instead of a hung run.
     */
    private fun gate(email: String, with: AppDependencies = deps) = runBlocking {
        with.userProfileManager.signInWithGoogle("Ann", email)
        with.userProfileManager.completeOnboarding("Ann", "")
        withTimeout(20_000) { checkAccessGate(with, with.userProfileManager.isOnboarded, { banned = it }, state, online) }
    }

    @Test
    fun allowedUserPasses() {
        gate("ann@example.com")
        assertEquals(AccessGateState.Allowed, state.value)
        assertTrue(deps.userProfileManager.hasVerifiedAccess)
    }

    @Test
    fun bannedUserIsHandedOnWithTheNotice() {
        gate("banned@example.com")
        assertEquals("2025-03-14", banned?.bannedAt)
        // A ban is passed to the callback, and the gate state itself stays at Checking.
        assertEquals(AccessGateState.Checking, state.value)
    }

    @Test
    fun offlineNeverLetsIn() {
        online.value = false
        gate("ann@example.com")
        assertEquals(AccessGateState.NeedsLogin, state.value)
    }

    @Test
    fun unreachableServerNeverLetsIn() {
        // System.setProperty returns the previous value, which the finally block puts back.
        val base = System.setProperty(AppDependencies.OUTSIDE_HOST_BASE, "http://localhost:1")
        try {
            gate("ann@example.com", deps)
        } finally {
            System.setProperty(AppDependencies.OUTSIDE_HOST_BASE, base)
        }
        assertEquals(AccessGateState.NeedsLogin, state.value)
    }

    @Test
    fun anAnswerThatBreaksOffNeverLetsIn() {
        // Each host answers with headers and a body cut short of its announced length.
        val host = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (true) {
                // Once host.close() runs in the test's finally, accept throws, and runCatching
                // turns that into null, which ends the loop.
                val socket = runCatching { host.accept() }.getOrNull() ?: break
                socket.use {
                    val input = it.getInputStream().bufferedReader()
                    val headers = generateSequence { input.readLine() }.takeWhile(String::isNotEmpty).toList()
                    // The request body is consumed first, as many characters as Content-Length
                    // gives, or none without that header.
                    repeat(headers.firstNotNullOfOrNull { line -> line.substringAfter("Content-Length: ", "").toIntOrNull() } ?: 0) { input.read() }
                    // The reply announces 64 bytes but sends only 11, and the socket then closes.
                    it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 64\r\n\r\n{\"allowed\":".toByteArray())
                }
            }
        }
        val base = System.setProperty(AppDependencies.OUTSIDE_HOST_BASE, "http://localhost:${host.localPort}")
        try {
            gate("ann@example.com")
        } finally {
            System.setProperty(AppDependencies.OUTSIDE_HOST_BASE, base)
            host.close()
        }
        assertEquals(AccessGateState.NeedsLogin, state.value)
    }

    @Test
    fun storedBanIsLiftedWhenTheServerAllows() {
        val profile = deps.userProfileManager
        // A stored ban plus a Banned state must be cleared by accessBanSync once the replacement
        // server allows the account.
        profile.recordBan("ann@example.com", "Banned", "", "")
        state.value = AccessGateState.Banned(BanNotice("Banned"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        runBlocking { activity.accessBanSync(deps, state, online) }
        assertEquals(AccessGateState.NeedsLogin, state.value)
        assertFalse(profile.hasBanRecord)
    }

    companion object {
        @ClassRule
        @JvmField
        val server = ReplacementServerRule()
    }
}

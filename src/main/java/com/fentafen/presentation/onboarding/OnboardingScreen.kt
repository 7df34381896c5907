/*
 * Runs the sign-in-with-Google onboarding step. OnboardingScreen owns the busy, error and
 * ban-notice state, opens the Google account picker, and hands a returned account to
 * OnboardingAccountSaver, while an effect sends an already signed-in profile straight to
 * saveAllowedAccount. saveAllowedAccount turns the access service's decision into profile updates
 * and writes the outcome back through the same MutableState holders the screen reads, so the
 * screen recomposes when busy, error or ban change. OnboardingContent is a stateless layout that
 * only renders those values and reports button taps, and googleSignInErrorMessage turns Google
 * status codes into the text it shows. Finishing goes through one guarded callback, so onFinished
 * fires at most once while the screen stays composed.
 */
package com.fentafen.presentation.onboarding

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.R
import com.fentafen.data.remote.AccessControlClient
import com.fentafen.data.remote.AccessDecision
import com.fentafen.data.repository.UserProfileManager
import com.fentafen.theme.HunterAccent
import com.fentafen.theme.HunterBackground
import com.fentafen.theme.HunterBorder
import com.fentafen.theme.HunterSurface
import com.fentafen.theme.HunterSurfaceVariant
import com.fentafen.theme.HunterTextHint
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import kotlinx.coroutines.launch

/**
 * isOnline gates both the sign-in button and the automatic check. accessControlClient may be null;
 * then no access decision is requested and a Google sign-in completes onboarding directly.
 */
@Composable
fun OnboardingScreen(
    userProfile: UserProfileManager,
    onFinished: () -> Unit,
    isOnline: Boolean = true,
    accessControlClient: AccessControlClient? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Busy and error survive configuration changes through rememberSaveable. The raw MutableState
    // objects are kept so they can be handed to saveAllowedAccount and the saver, which receive
    // the holders rather than the values.
    val signingInState = rememberSaveable { mutableStateOf(false) }
    var isSigningIn by signingInState
    val signInErrorState = rememberSaveable { mutableStateOf<String?>(null) }
    var signInError by signInErrorState
    // The ban notice holder comes from rememberBanNoticeState and is passed to saveAllowedAccount
    // and the saver; the overlay at the bottom of the screen reads it.
    val banNoticeState = rememberBanNoticeState()
    var banNotice by banNoticeState
    // Plain remember, not saveable: it guards completeWithGoogleIdentity against a second call
    // from either sign-in path, but starts false again if the composition is recreated.
    var completionTriggered by remember { mutableStateOf(false) }
    // Always reads the newest onFinished, so the lambda below and the long-lived effect never call
    // a stale callback captured in an earlier composition.
    val currentOnComplete by rememberUpdatedState(onFinished)

    // Completes onboarding with the name already stored on the profile, falling back to "Global /
    // Worldwide" when no country is set, then notifies the caller. The flag is set first, so a
    // re-entrant call returns early.
    val completeWithGoogleIdentity: () -> Unit = {
        if (!completionTriggered) {
            completionTriggered = true
            userProfile.completeOnboarding(
                userProfile.displayName,
                userProfile.country.ifBlank { "Global / Worldwide" }
            )
            currentOnComplete()
        }
    }

    // Restarts whenever sign-in status or connectivity changes, so a profile that is already
    // signed in is checked without another tap. Example: offline with a client configured, it
    // shows an offline error and waits; when isOnline turns true, the effect reruns and performs
    // the check. Offline with no client still proceeds, since saveAllowedAccount then asks no
    // service.
    LaunchedEffect(userProfile.isGoogleSignedIn, isOnline) {
        if (userProfile.isGoogleSignedIn && userProfile.googleEmail.isNotBlank() && !completionTriggered) {
            if (!isOnline && accessControlClient != null) {
                signInError = "You're offline. Connect to verify access before continuing."
            } else {
                // Shows the spinner for the length of the check; saveAllowedAccount clears it in
                // each decision branch it handles.
                isSigningIn = true
                saveAllowedAccount(
                    accessControlClient,
                    userProfile,
                    completeWithGoogleIdentity,
                    banNoticeState,
                    signInErrorState,
                    signingInState,
                    userProfile.displayName,
                    userProfile.googleEmail,
                    userProfile.googlePhotoUrl
                )
            }
        }
    }

    // Built once per context. It requests the email and basic profile so the returned account
    // carries the email that the access check and the profile use.
    val googleSignInClient = remember(context) {
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestProfile()
            .build()
        GoogleSignIn.getClient(context, options)
    }

    val googleSignInLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.data == null) {
            isSigningIn = false
            signInError = "Sign-in cancelled. You can try again whenever you're ready."
            return@rememberLauncherForActivityResult
        }

        try {
            // getResult rethrows a failed sign-in as ApiException, whose status code the first
            // catch below maps to a message.
            val account = GoogleSignIn.getSignedInAccountFromIntent(result.data)
                .getResult(ApiException::class.java)
            val email = account.email.orEmpty()
            // An account without an email is rejected here, before any coroutine starts, so
            // nothing is registered or stored for it.
            if (email.isBlank()) {
                isSigningIn = false
                signInError = "Google didn't return an email. Please try again."
            } else {
                // The check is suspendable, so it runs in the screen's coroutine scope.
                // isSigningIn is left true here, and the saver is handed signingInState along with
                // the other state holders.
                scope.launch {
                    OnboardingAccountSaver(
                        account,
                        email,
                        signingInState,
                        accessControlClient,
                        userProfile,
                        completeWithGoogleIdentity,
                        banNoticeState,
                        signInErrorState
                    ).run()
                }
            }
        } catch (e: ApiException) {
            isSigningIn = false
            signInError = googleSignInErrorMessage(e.statusCode)
        } catch (e: Exception) {
            isSigningIn = false
            signInError = "Couldn't save your sign-in. Please try again."
        }
    }

    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        // Ignores taps while busy or offline, matching the button's enabled flag, so a stale click
        // cannot open a second picker. Busy is set and any old error cleared before launching;
        // both are reset if launching throws.
        val handleSignInClick: () -> Unit = {
            if (!isSigningIn && isOnline) {
                isSigningIn = true
                signInError = null
                try {
                    googleSignInLauncher.launch(googleSignInClient.signInIntent)
                } catch (e: Exception) {
                    isSigningIn = false
                    signInError = "Google sign-in isn't available on this device."
                }
            }
        }

        // Receives only plain values and a callback, so every state change stays in this screen.
        OnboardingContent(
            busy = isSigningIn,
            error = signInError,
            isOnline = isOnline,
            onSignIn = handleSignInClick
        )

        // Copied to a local val so the smart cast to non-null holds for the overlay call.
        // Dismissing clears the state, which removes the overlay.
        val ban = banNotice
        if (ban != null) {
            BanNoticeOverlay(
                ban,
                { banNotice = null }
            )
        }
    }
}

// Checks the account with the access service (when one is configured) before finishing onboarding.
internal suspend fun saveAllowedAccount(
    client: AccessControlClient?,
    profile: UserProfileManager,
    finish: () -> Unit,
    banNotice: MutableState<BanNotice?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    name: String,
    email: String,
    photo: String?,
) {
    // The decision is null when no client is configured, because the safe call skips register.
    // That branch signs in locally with no access bookkeeping and finishes at once.
    when (val decision = client?.register(email, name)) {
        null -> {
            profile.signInWithGoogle(name, email, photo)
            error.value = null
            busy.value = false
            finish()
        }
        is AccessDecision.Allowed -> {
            // A blank userId leaves any stored id in place instead of overwriting it with an empty
            // value.
            if (decision.userId.isNotBlank()) profile.accessUserId = decision.userId
            // The verified status and the cleared ban are recorded before the sign-in, so the
            // profile reflects the allow decision by the time finish runs.
            profile.markAccessVerified()
            profile.clearBan()
            profile.signInWithGoogle(name, email, photo)
            error.value = null
            busy.value = false
            finish()
        }
        is AccessDecision.Banned -> {
            // The ban is stored under the decision's email, or under the signed-in email when the
            // service returns a blank one. The overlay below receives the decision's email
            // unchanged.
            profile.recordBan(
                decision.email.ifBlank { email },
                decision.message,
                decision.bannedAt,
                decision.supportUrl
            )
            // Signs out after recording the ban. finish is not called, so onboarding stays open
            // behind the ban overlay.
            profile.signOut()
            busy.value = false
            banNotice.value = BanNotice(
                decision.message,
                decision.email,
                decision.bannedAt,
                decision.supportUrl
            )
        }
        is AccessDecision.Unavailable -> {
            // Leaves the profile untouched and shows the service's message, so the user stays on
            // the screen and can tap sign-in again.
            busy.value = false
            error.value = decision.message
        }
    }
}

/**
 * Stateless layout of the onboarding page: all behaviour comes from busy, error, isOnline and
 * onSignIn. The background is applied before windowInsetsPadding, so the gradient fills the whole
 * screen while content stays inside the insets, which default to safe-drawing insets.
 */
@Composable
fun OnboardingContent(
    busy: Boolean,
    error: String?,
    isOnline: Boolean,
    modifier: Modifier = Modifier,
    contentWindowInsets: WindowInsets = WindowInsets.safeDrawing,
    onSignIn: () -> Unit
) {
    // Forced fully opaque so the accent tint composited over it is also opaque. The gradient runs
    // from that 12% accent tint at the top down to the plain background.
    val backgroundColor = HunterBackground.copy(alpha = 1f)
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(HunterAccent.copy(alpha = 0.12f).compositeOver(backgroundColor), backgroundColor)
                )
            )
            .testTag("onboarding-surface")
            .windowInsetsPadding(contentWindowInsets),
        contentAlignment = Alignment.TopCenter
    ) {
        // Breakpoints come from the space left after insets. Example: a 400×700dp area is neither
        // compact nor small, giving a 38sp two-line headline and 24dp side padding. A 340×600dp
        // area is small, giving 30sp and 16dp. A 420dp-tall area is compact, giving 26sp, a
        // one-line headline and hidden subtitles.
        val isCompactHeight = maxHeight < 440.dp
        // Anything shorter than 640dp or narrower than 360dp gets the smaller headline.
        val isSmallScreen = maxHeight < 640.dp || maxWidth < 360.dp
        val horizontalPadding = if (maxWidth < 360.dp) 16.dp else 24.dp

        // The column is capped at 520dp wide on large screens. heightIn(min = maxHeight) after
        // verticalScroll makes it at least as tall as the viewport, so CenterVertically centres
        // the content when it fits and the column simply scrolls when it does not.
        Column(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .fillMaxWidth()
                .testTag("onboarding-scroll")
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .padding(horizontal = horizontalPadding, vertical = if (isCompactHeight) 16.dp else 24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.Start
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(if (isCompactHeight) 16.dp else 24.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The logo is decorative, so contentDescription is null and the app name text
                    // beside it carries the meaning.
                    Surface(
                        shape = CircleShape,
                        color = HunterSurfaceVariant
                    ) {
                        Image(
                            painter = painterResource(R.drawable.ic_launcher_foreground),
                            contentDescription = null,
                            modifier = Modifier.size(if (isCompactHeight) 42.dp else 52.dp)
                        )
                    }

                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text(
                            text = "FentaFen",
                            color = HunterTextPrimary,
                            fontSize = 21.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = (-0.5).sp,
                            lineHeight = 27.sp
                        )
                        if (!isCompactHeight) {
                            Text(
                                text = "A little closer to your music",
                                color = HunterTextSecondary,
                                fontSize = 12.sp,
                                lineHeight = 18.sp
                            )
                        }
                    }
                }

                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Marked as a heading so screen readers can jump to it. Its line height steps
                    // with the font size across the same three cases.
                    Text(
                        text = if (isCompactHeight) {
                            "Find your sound."
                        } else {
                            "Find your sound.\nThen just listen."
                        },
                        color = HunterTextPrimary,
                        fontSize = when {
                            isCompactHeight -> 26.sp
                            isSmallScreen -> 30.sp
                            else -> 38.sp
                        },
                        fontWeight = FontWeight.Bold,
                        letterSpacing = (-0.5).sp,
                        lineHeight = when {
                            isCompactHeight -> 32.sp
                            isSmallScreen -> 36.sp
                            else -> 44.sp
                        },
                        modifier = Modifier.semantics { heading() }
                    )

                    if (!isCompactHeight) {
                        Text(
                            text = "Half of it is what you already love. The other half is what you have not found yet.",
                            color = HunterTextSecondary,
                            fontSize = 15.sp,
                            lineHeight = 23.sp
                        )
                    }
                }

                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Disabled while busy or offline. The state description tells screen readers
                    // why, with busy taking precedence over offline.
                    Button(
                        onClick = onSignIn,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .semantics {
                                if (busy) {
                                    stateDescription = "Signing in"
                                } else if (!isOnline) {
                                    stateDescription = "Offline"
                                }
                            },
                        enabled = !busy && isOnline,
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.White,
                            contentColor = Color(0xFF181818),
                            disabledContainerColor = HunterSurfaceVariant,
                            disabledContentColor = HunterTextSecondary
                        ),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp)
                    ) {
                        // The progress indicator replaces the icon at the same 22dp size and uses
                        // the button's content colour, so the layout does not shift when sign-in
                        // starts.
                        if (busy) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(22.dp),
                                color = LocalContentColor.current,
                                strokeWidth = 2.dp
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Default.AccountCircle,
                                contentDescription = null,
                                modifier = Modifier.size(22.dp)
                            )
                        }
                        Spacer(Modifier.width(10.dp))
                        // The weight fills the space after the icon, so the label stays centred
                        // and wraps rather than pushing the icon out.
                        Text(
                            if (busy) "Signing in…" else "Continue with Google",
                            modifier = Modifier.weight(1f),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            lineHeight = 21.sp
                        )
                    }

                    // Only one message shows, in priority order: busy, then offline, then a
                    // non-blank error. Example: offline with an earlier error shows the offline
                    // text, and the error reappears once the device is back online.
                    val statusMessage = when {
                        busy -> "Choose your Google account to continue."
                        !isOnline -> "You're offline. Connect to the internet to sign in."
                        !error.isNullOrBlank() -> error
                        else -> null
                    }

                    if (statusMessage != null) {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            color = HunterSurfaceVariant
                        ) {
                            // The error colour is used only when the error text is what is
                            // showing; busy and offline messages use the secondary colour. The
                            // polite live region makes screen readers announce each new message
                            // without interrupting speech.
                            Text(
                                text = statusMessage,
                                modifier = Modifier
                                    .padding(12.dp)
                                    .semantics { liveRegion = LiveRegionMode.Polite },
                                color = if (!busy && isOnline && error != null) {
                                    MaterialTheme.colorScheme.error
                                } else {
                                    HunterTextSecondary
                                },
                                fontSize = 13.sp,
                                lineHeight = 20.sp
                            )
                        }
                    }

                    Text(
                        text = "One sign-in. No extra setup.",
                        color = HunterTextHint,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }

            // A static feature list in a bordered card, with each row built by WelcomeFeature.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(22.dp),
                color = HunterSurface,
                border = BorderStroke(1.dp, HunterBorder)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    WelcomeFeature(
                        icon = Icons.Default.GraphicEq,
                        title = "Playlists made from what you already play",
                        description = "No picking genres. No waiting for Monday."
                    )
                    WelcomeFeature(
                        icon = Icons.Default.Smartphone,
                        title = "Works without the internet",
                        description = "Playback and downloads not blocked."
                    )
                    WelcomeFeature(
                        icon = Icons.Default.Explore,
                        title = "Finds new artists",
                        description = "Based on what you already listen to. Not what everyone else is into."
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A decorative lock icon, nudged down 2dp to line up with the first line of the
                // privacy note.
                Icon(
                    imageVector = Icons.Default.Lock,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(top = 2.dp)
                        .size(16.dp),
                    tint = HunterTextHint
                )
                Text(
                    text = "Signing in does not upload your library. Songs and downloads stay on this phone.",
                    modifier = Modifier.weight(1f),
                    color = HunterTextHint,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
            }
        }
    }
}

/**
 * One feature row: a decorative accent icon, top-aligned and nudged 2dp down to match the title's
 * first line, beside a title and description. The text column takes the remaining width through
 * weight, so long text wraps instead of overflowing.
 */
@Composable
private fun WelcomeFeature(icon: ImageVector, title: String, description: String) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier
                .padding(top = 2.dp)
                .size(23.dp),
            tint = HunterAccent
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = title,
                color = HunterTextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp
            )
            Text(
                text = description,
                color = HunterTextSecondary,
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
        }
    }
}

/**
 * Maps a Google sign-in status code to user-facing text. DEVELOPER_ERROR and SIGN_IN_FAILED share
 * the configuration message, and any code not listed falls to the generic retry text. Example: the
 * network error code yields the connectivity message.
 */
fun googleSignInErrorMessage(statusCode: Int): String = when (statusCode) {
    CommonStatusCodes.NETWORK_ERROR ->
        "Google couldn't connect. Check your internet and try again."
    CommonStatusCodes.DEVELOPER_ERROR,
    GoogleSignInStatusCodes.SIGN_IN_FAILED ->
        "Google sign-in isn't configured for this installed build. Please use the latest signed release."
    GoogleSignInStatusCodes.SIGN_IN_CANCELLED ->
        "Sign-in cancelled. You can try again whenever you're ready."
    GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS ->
        "A sign-in is already open. Finish it before trying again."
    else ->
        "Google sign-in couldn't finish. Please try again."
}

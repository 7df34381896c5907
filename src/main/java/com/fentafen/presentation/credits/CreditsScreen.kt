/*
 * Renders an about screen: a header row with a back button and title, then a lazily composed list
 * of cards with the app version, the creator, a support button and footnotes. The screen keeps no
 * state of its own. Its only inputs are the version string and the back callback, which it
 * forwards without change. The support button passes the composition's Context to openSupport.
 * openSupport tries a fixed list of view intents in order, stops at the first that launches, and
 * shows a toast if none do.
 */
package com.fentafen.presentation.credits

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.theme.HunterAccent
import com.fentafen.theme.HunterBackground
import com.fentafen.theme.HunterCard
import com.fentafen.theme.HunterTextHint
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary

/**
 * The caller owns navigation. The header icon calls onBack directly, and versionName is only
 * displayed, in the hero card's last line.
 */
@Composable
fun CreditsScreen(
    versionName: String,
    onBack: () -> Unit,
) {
    // LocalContext is a composable read, so it cannot be read inside the onClick lambda. It is
    // captured here during composition and closed over by the support button.
    val context = LocalContext.current

    // The background comes before safeDrawingPadding, so the colour fills the whole screen,
    // including behind the system bars, while the content is inset away from them.
    Column(
        Modifier
            .fillMaxSize()
            .background(HunterBackground)
            .safeDrawingPadding()
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack, content = ComposableSingletonsCreditsScreenKt.backIcon)
            Text(
                "About FentaFen",
                color = HunterTextPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // widthIn caps the constraints before fillMaxSize, so the list never grows past 640dp. On
        // a 900dp-wide window the list is 640dp wide and align centres it, leaving 130dp on each
        // side. On a phone narrower than 640dp it simply takes the full width.
        LazyColumn(
            Modifier
                .widthIn(max = 640.dp)
                .fillMaxSize()
                .align(Alignment.CenterHorizontally),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item {
                // The accent colour at 8% alpha gives the hero card a faint tint, so it stands
                // apart from the plain HunterCard surface below.
                Surface(shape = RoundedCornerShape(22.dp), color = HunterAccent.copy(alpha = 0.08f)) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Icon(Icons.Default.GraphicEq, null, tint = HunterAccent, modifier = Modifier.size(32.dp))
                        Text("Music for your everyday.", color = HunterTextPrimary, fontSize = 23.sp, fontWeight = FontWeight.Bold)
                        Text(
                            "A player for the songs you keep coming back to — and a decent chance of finding one more.",
                            color = HunterTextSecondary,
                            fontSize = 13.sp,
                            lineHeight = 20.sp,
                        )
                        Text("FentaFen $versionName", color = HunterAccent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            item {
                Surface(shape = RoundedCornerShape(18.dp), color = HunterCard) {
                    Column(
                        Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The small hint colour and wide letter spacing style this as a section
                        // label rather than content.
                        Text("CREATED BY", color = HunterTextHint, fontSize = 10.sp, letterSpacing = 1.2.sp)
                        Text("Jordan Reyes", color = HunterTextPrimary, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                        Text("Creator & lead developer", color = HunterTextSecondary, fontSize = 12.sp)
                        Text(
                            "Thanks for listening. A good half of this app exists because someone complained about it.",
                            color = HunterTextHint,
                            fontSize = 12.sp,
                        )

                        // The faint divider, at 12% alpha, splits the card into the credit part
                        // and the support part without adding another card.
                        HorizontalDivider(color = HunterTextHint.copy(alpha = 0.12f), modifier = Modifier.padding(vertical = 4.dp))

                        Text("Contact & support", color = HunterTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            "Questions, gripes, a song that will not play — Jordan answers on Telegram.",
                            color = HunterTextSecondary,
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                        )
                        // The button itself does no routing. The whole fallback chain lives in
                        // openSupport, so the screen never knows which route opened.
                        OutlinedButton(
                            onClick = { openSupport(context) },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Contact @example_support on Telegram") }
                    }
                }
            }

            item {
                Text(
                    "Made in India • No analytics • No ads • No account",
                    color = HunterTextHint,
                    fontSize = 11.sp,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
            }

            // This footnote's content is a prebuilt composable lambda held elsewhere, unlike the
            // inline text item above it.
            item(content = ComposableSingletonsCreditsScreenKt.rightsFootnote)
        }
    }
}

// Tries the Telegram app first, then any handler of the tg: scheme, then the web link.
internal fun openSupport(context: Context) {
    // All three intents are built up front and point at the same handle. setPackage limits the
    // first intent to that one package. If that package is missing, the launch fails, and the loop
    // moves on instead of letting some other app take it.
    val targets = listOf(
        Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=example_support"))
            .setPackage("org.telegram.messenger"),
        Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=example_support")),
        Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_support")),
    )
    // startActivity throws when no activity resolves the intent, for example
    // ActivityNotFoundException. The broad catch treats any failure as "try the next one".
    // Returning on the first success means only one activity is ever launched.
    for (intent in targets) {
        try {
            context.startActivity(intent)
            return
        } catch (_: Exception) {
        }
    }
    // Reached only after all three targets have thrown. The user then gets a short notice instead
    // of a silent no-op.
    Toast.makeText(context, "No app is available to contact support", Toast.LENGTH_SHORT).show()
}

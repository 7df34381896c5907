package com.fentafen.presentation.credits

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentafen.theme.HunterTextHint
import com.fentafen.theme.HunterTextPrimary

/** Composable singletons cached for the Credits screen's stable lambdas. */
public object ComposableSingletonsCreditsScreenKt {
  /** Back arrow icon returning to Settings. */
  internal val backIcon: @Composable () -> Unit =
      {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back to Settings",
            tint = HunterTextPrimary,
        )
      }

  /** Row body of the support and feedback button. */
  internal val supportButtonContent: @Composable RowScope.() -> Unit =
      {
        Icon(
            imageVector = Icons.Default.ChatBubbleOutline,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text(
          text = "Support & feedback",
          fontSize = 12.sp,
        )
      }

  /** Footnote on who owns the music and the artwork. */
  internal val rightsFootnote: @Composable LazyItemScope.() -> Unit =
      {
        Text(
          text = "The music and the artwork belong to the people who made them. What streams, and at what quality, is the source’s call.",
          color = HunterTextHint,
          fontSize = 11.sp,
          lineHeight = 17.sp,
        )
      }
}

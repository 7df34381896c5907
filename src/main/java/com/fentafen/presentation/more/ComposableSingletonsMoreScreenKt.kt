/*
 * Holds fixed composable lambdas, each rendering one Text with a hard-coded English string.
 * Because they capture nothing, each property is built once and the same instance is reused on
 * every recomposition. The RowScope receivers mark the lambdas shaped for button content, and the
 * plain ones fit title, text or placeholder slots.
 */
package com.fentafen.presentation.more

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.fentafen.theme.HunterError
import com.fentafen.theme.HunterTextSecondary

// Shared, capture-free text slots for the account, cache and history dialogs on the More screen.
object ComposableSingletonsMoreScreenKt {
  /**
   * Uses the error colour at SemiBold weight, so the destructive choice stands apart from the
   * secondary-coloured keep label.
   */
  internal val sendDeletionRequestLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Send request",
      color = HunterError,
      fontWeight = FontWeight.SemiBold,
    )
  }

  /**
   * Secondary text colour ranks this choice below the deletion request.
   */
  internal val keepAccountLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Keep my account",
      color = HunterTextSecondary,
    )
  }

  internal val deleteAccountTitle: @Composable () -> Unit = {
    Text(
      text = "Delete your account?",
    )
  }

  internal val deletionReasonLabel: @Composable () -> Unit = {
    Text(
      text = "Why do you want to leave?",
    )
  }

  /**
   * The wording presents the reason field as optional.
   */
  internal val deletionReasonPlaceholder: @Composable () -> Unit = {
    Text(
      text = "Optional, but it helps",
    )
  }

  internal val cacheDialogTitle: @Composable () -> Unit = {
    Text(
      text = "Manage app cache?",
    )
  }

  internal val cacheDialogText: @Composable () -> Unit = {
    Text(
      text = "Cache only holds bytes the app can rebuild \u2014 streamed chunks, artwork, update files. Downloads, playlists, likes, history and sign-in live in private storage and are not touched. Uninstalling removes those private files too; there is no cloud backup.",
      fontSize = 13.sp,
    )
  }

  internal val openStorageSettingsLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Open storage settings",
    )
  }

  internal val cacheDialogCancelLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
    )
  }

  internal val clearHistoryTitle: @Composable () -> Unit = {
    Text(
      text = "Clear listening history?",
    )
  }

  internal val clearHistoryText: @Composable () -> Unit = {
    Text(
      text = "This clears the timeline and Recently Played shelf. Downloads, playlists and liked songs stay untouched.",
      fontSize = 13.sp,
    )
  }

  /**
   * Shares the error colour with the deletion confirm, but not its SemiBold weight.
   */
  internal val clearHistoryConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Clear history",
      color = HunterError,
    )
  }

  /**
   * Same text as cacheDialogCancelLabel but a separate instance, so editing one leaves the other
   * dialog unchanged.
   */
  internal val historyDialogCancelLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
    )
  }
}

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
   * Destructive confirm label, tinted with the error color and set semi-bold so it reads as the
   * dangerous choice against the plain dismiss label.
   */
  internal val `lambda$1523927362`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Send request",
      color = HunterError,
      fontWeight = FontWeight.SemiBold,
    )
  }

  /**
   * Dismiss label stays in the secondary text color so it never competes with the error-tinted
   * confirm action.
   */
  internal val `lambda$_606007100`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Keep my account",
      color = HunterTextSecondary,
    )
  }

  internal val `lambda$823971849`: @Composable () -> Unit = {
    Text(
      text = "Delete your account?",
    )
  }

  internal val `lambda$_273926566`: @Composable () -> Unit = {
    Text(
      text = "Why do you want to leave?",
    )
  }

  internal val `lambda$_222882951`: @Composable () -> Unit = {
    Text(
      text = "Optional, but it helps",
    )
  }

  internal val `lambda$936837234`: @Composable () -> Unit = {
    Text(
      text = "Manage app cache?",
    )
  }

  /**
   * Uses 13.sp as the history body text does, and promises that clearing cache leaves private
   * storage alone; keep it in step with what the clear action really deletes.
   */
  internal val `lambda$_294455309`: @Composable () -> Unit = {
    Text(
      text = "Cache only holds bytes the app can rebuild \u2014 streamed chunks, artwork, update files. Downloads, playlists, likes, history and sign-in live in private storage and are not touched. Uninstalling removes those private files too; there is no cloud backup.",
      fontSize = 13.sp,
    )
  }

  internal val `lambda$_715780245`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Open storage settings",
    )
  }

  internal val `lambda$1116601965`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
    )
  }

  internal val `lambda$_720271023`: @Composable () -> Unit = {
    Text(
      text = "Clear listening history?",
    )
  }

  /**
   * States what survives a history wipe; it must change if clearing ever reaches downloads,
   * playlists or likes.
   */
  internal val `lambda$_1951563566`: @Composable () -> Unit = {
    Text(
      text = "This clears the timeline and Recently Played shelf. Downloads, playlists and liked songs stay untouched.",
      fontSize = 13.sp,
    )
  }

  /**
   * Error tint marks this as the irreversible choice; the Cancel slot beside it has no color.
   */
  internal val `lambda$1922078794`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Clear history",
      color = HunterError,
    )
  }

  internal val `lambda$_540506292`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
    )
  }
}

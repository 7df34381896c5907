package com.fentafen.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.fentafen.R

/** The app's face for figures such as play times. */
val CryoText: FontFamily = FontFamily(Font(R.font.outfit_semibold, FontWeight.SemiBold))

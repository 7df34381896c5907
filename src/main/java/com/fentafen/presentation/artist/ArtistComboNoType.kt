package com.fentafen.presentation.artist

/* ──────────────────────────  combo items  ────────────────────────── */

// Combos have no content-type category — every row is the same shape.
internal val ArtistComboNoType: (Any?) -> Nothing? = { null }

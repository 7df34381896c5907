package com.fentafen.presentation.artist

// Tracks have no content-type category — every row is the same shape.
internal val ArtistTrackNoType: (Any?) -> Nothing? = { null }

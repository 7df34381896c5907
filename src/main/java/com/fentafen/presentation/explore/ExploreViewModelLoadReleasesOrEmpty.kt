/*
 * Runs release loading inside remoteOrDefault under the "releases" label, with an empty-list
 * default; force is passed through unchanged.
 */
package com.fentafen.presentation.explore

import com.fentafen.domain.model.Track

internal suspend fun ExploreViewModel.loadReleasesOrEmpty(country: String, force: Boolean): List<Track> =
    remoteOrDefault("releases", emptyList()) { loadReleasesFromClient(country, force) }

/*
 * Picks an HTTP client and passes it, with country and force, to fetchDatedReleases.
 */
package com.fentafen.presentation.explore

import com.fentafen.FentaFenApplication
import com.fentafen.domain.model.Track

internal suspend fun ExploreViewModel.loadReleasesFromClient(country: String, force: Boolean): List<Track> {
    // A set releaseClient takes priority; otherwise the application-wide shared client is used.
    val client = releaseClient ?: FentaFenApplication.dependencies.okHttpClient
    return fetchDatedReleases(client, country, force)
}

/*
 * Fetches a country's new releases from MusicBrainzService over the given client, always passing a
 * fixed 100.
 */
package com.fentafen.presentation.explore

import com.fentafen.data.remote.MusicBrainzService
import com.fentafen.domain.model.Track
import okhttp3.OkHttpClient

internal suspend fun fetchNewReleases(client: OkHttpClient, country: String): List<Track> =
    MusicBrainzService.getNewReleasesByCountry(client, country, 100)

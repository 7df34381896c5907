package com.fentafen.presentation.home

import java.util.concurrent.CancellationException

internal suspend fun selectMoodFilter(mood: String, model: HomeViewModel) {
        try {
            // "Podcasts" is matched case-insensitively and gets a fixed query; any other mood is
            // embedded in the search text.
            val query = if (mood.equals("Podcasts", ignoreCase = true)) {
                "popular podcast episodes"
            } else {
                "$mood trending songs music"
            }
            
            val moodSearchResults = model.musicRepository.searchTracks(query)
            
            // Generate realistic play counts for mood tracks
            val generatedPlayCounts = model.generateRealisticPlayCounts(moodSearchResults)
            
            // Generated counts are merged into the existing playCounts rather than replacing them.
            model._state.value = model._state.value.copy(
                isMoodLoading = false,
                moodTracks = moodSearchResults,
                playCounts = model._state.value.playCounts + generatedPlayCounts
            )
        } catch (e: CancellationException) {
            // A cancelled search belongs to a mood that is no longer selected; it leaves the state
            // to the newer selection.
            throw e
        } catch (e: Exception) {
            // On failure only the loading flag is cleared; previous mood tracks and counts stay.
            model._state.value = model._state.value.copy(isMoodLoading = false)
        }
    }

package com.fentafen.presentation.search

import android.util.Log
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentafen.data.repository.LocalLibraryManager
import com.fentafen.domain.model.Track
import com.fentafen.domain.repository.MusicRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * What the Search tab shows. [searchedQuery] is the query [results] belong to: while the typed
 * [query] differs from it, suggestions are shown instead of results. [nextPageToken] is non-null
 * while the search has a further page.
 */
data class SearchState(
    val query: String = "",
    val searchedQuery: String? = null,
    val selectedCategory: SearchCategory = SearchCategory.ALL,
    val suggestions: List<String> = emptyList(),
    val recentQueries: List<String> = emptyList(),
    val recentlyPlayed: List<Track> = emptyList(),
    val results: List<Track> = emptyList(),
    val nextPageToken: String? = null,
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val errorMessage: String? = null,
)

/**
 * Search: live suggestions while typing, the track search with its next pages, the saved query
 * history and the recently played tracks. Home's search field shares it.
 */
class SearchViewModel(
    private val musicRepository: MusicRepository,
    localLibraryManager: LocalLibraryManager? = null,
) : ViewModel() {
    /**
     * Only this class writes; screens read through state.
     */
    private val _state = mutableStateOf(SearchState())
    val state: State<SearchState> = _state

    private var suggestionJob: Job? = null
    private var searchJob: Job? = null

    /**
     * Both collectors live as long as viewModelScope; each emission replaces just its own field.
     */
    init {
        viewModelScope.launch {
            musicRepository.getRecentSearchesFlow().collect { _state.value = _state.value.copy(recentQueries = it) }
        }
        // Without a library the recently played list stays empty and its section never shows.
        localLibraryManager?.let { library ->
            viewModelScope.launch {
                library.recentHistory.collect { _state.value = _state.value.copy(recentlyPlayed = it) }
            }
        }
    }

    /** Suggestions follow the text after a short pause; clearing the text clears the results. */
    fun onQueryChanged(query: String) {
        _state.value = _state.value.copy(query = query)
        // A pending fetch for older text is dropped so it can't overwrite the newer suggestions.
        suggestionJob?.cancel()
        if (query.isBlank()) {
            // Cancelled too, so a search still running can't refill the results after the field
            // was cleared.
            searchJob?.cancel()
            _state.value = _state.value.copy(
                suggestions = emptyList(), searchedQuery = null, results = emptyList(),
                nextPageToken = null, isLoading = false, isLoadingMore = false, errorMessage = null,
            )
            return
        }
        // Retyping the searched query shows its results again without fetching suggestions.
        if (query == _state.value.searchedQuery) return
        suggestionJob = viewModelScope.launch {
            delay(SUGGESTION_DELAY_MS)
            val suggestions = try {
                musicRepository.getSearchSuggestions(query)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                Log.w(TAG, "Unable to load suggestions", cause)
                emptyList()
            }
            _state.value = _state.value.copy(suggestions = suggestions)
        }
    }

    /** Searches [query] (the typed one by default) in the selected category and saves it. */
    fun search(query: String = _state.value.query) {
        val trimmed = query.trim()
        // Whitespace-only input such as "  " returns before any state changes.
        if (trimmed.isEmpty()) return
        suggestionJob?.cancel()
        searchJob?.cancel()
        _state.value = _state.value.copy(
            query = trimmed, searchedQuery = trimmed, suggestions = emptyList(), results = emptyList(),
            nextPageToken = null, isLoading = true, isLoadingMore = false, errorMessage = null,
        )
        // Read once, so a later category change starts its own search rather than altering this
        // one.
        val category = _state.value.selectedCategory
        searchJob = viewModelScope.launch {
            try {
                // Saved before the search runs, so the query stays in history if the search fails;
                // if saving throws, the search is skipped and the error shows.
                musicRepository.saveSearchQuery(trimmed)
                val (tracks, token) = musicRepository.searchTracksPaginated(categoryQuery(trimmed, category))
                // For duplicate ids the first occurrence is kept.
                _state.value = _state.value.copy(results = tracks.distinctBy { it.id }, nextPageToken = token)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                Log.w(TAG, "Search failed", cause)
                _state.value = _state.value.copy(errorMessage = "Search failed. Check your connection and try again.")
            } finally {
                // A newer search may own isLoading by now, so it is cleared only while this search
                // is still current.
                if (_state.value.searchedQuery == trimmed) _state.value = _state.value.copy(isLoading = false)
            }
        }
    }

    /** Appends the next page of the current results; does nothing without one. */
    fun loadMore() {
        val current = _state.value
        val query = current.searchedQuery ?: return
        // Stops a second tap or a running first search from fetching a page twice.
        if (current.nextPageToken == null || current.isLoading || current.isLoadingMore) return
        _state.value = current.copy(isLoadingMore = true)
        // Stored as searchJob, so a new search or clearing the field cancels the page request.
        searchJob = viewModelScope.launch {
            try {
                val (page, token) = musicRepository.searchTracksNextPage(categoryQuery(query, current.selectedCategory))
                _state.value = _state.value.copy(
                    results = (_state.value.results + page).distinctBy { it.id },
                    nextPageToken = token,
                )
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                Log.w(TAG, "Unable to load more results", cause)
                // Dropping the token hides Load more instead of retrying the failed page.
                _state.value = _state.value.copy(nextPageToken = null)
            } finally {
                _state.value = _state.value.copy(isLoadingMore = false)
            }
        }
    }

    /** A suggestion (or a recent query) becomes the query and is searched at once. */
    fun onSuggestionClick(suggestion: String) {
        // Sets the text and cancels pending suggestions first; search then marks it searched.
        onQueryChanged(suggestion)
        search(suggestion)
    }

    /** A new category searches the current results' query again. */
    fun onCategorySelected(category: SearchCategory) {
        if (category == _state.value.selectedCategory) return
        _state.value = _state.value.copy(selectedCategory = category)
        // With nothing searched yet, only the selection changes.
        _state.value.searchedQuery?.let(::search)
    }

    /** Removes one saved query from the search history. */
    fun removeRecentQuery(query: String) {
        viewModelScope.launch { musicRepository.removeSearchQuery(query) }
    }

    /** Albums and playlists are searched by their kind; songs and artists by the query alone. */
    private fun categoryQuery(query: String, category: SearchCategory): String = when (category) {
        // "queen" under Albums is sent as "queen album".
        SearchCategory.ALBUMS -> "$query album"
        SearchCategory.PLAYLISTS -> "$query playlist"
        else -> query
    }

    private companion object {
        const val TAG = "SearchViewModel"
        /**
         * Suggestions are requested 250 ms after the last change.
         */
        const val SUGGESTION_DELAY_MS = 250L
    }
}

/*
 * Saves a shelves snapshot through the home cache, returning save's result.
 */
package com.fentafen.presentation.home

import com.fentafen.data.local.HomeShelvesCache

internal fun persistShelves(cache: HomeShelvesCache, snapshot: HomeShelvesCache.CachedShelves) = cache.save(snapshot)

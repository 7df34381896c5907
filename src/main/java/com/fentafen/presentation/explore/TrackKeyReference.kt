/*
 * Exposes HomeContentRules.trackKey as a function value for explore code.
 */
package com.fentafen.presentation.explore

import com.fentafen.domain.model.Track
import com.fentafen.presentation.home.HomeContentRules

internal val trackKey: (Track) -> String = HomeContentRules::trackKey

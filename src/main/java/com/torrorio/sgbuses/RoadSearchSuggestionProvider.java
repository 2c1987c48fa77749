/*
 * Keeps recent road search queries for the system search UI; RoadListResultBrowserView saves
 * queries with these same AUTHORITY and MODE values.
 */
package com.torrorio.sgbuses;

import android.content.SearchRecentSuggestionsProvider;

public class RoadSearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    final static String AUTHORITY = "com.torrorio.sgbuses.ROAD_SEARCH_SUGGESTION_PROVIDER";

    final static int MODE = DATABASE_MODE_QUERIES;

    public RoadSearchSuggestionProvider() {
        super();
        setupSuggestions(AUTHORITY, MODE);
    }
}

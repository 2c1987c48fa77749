/*
 * Stores past search queries under this authority so the system search box can suggest them again.
 */
package com.torrorio.sgbuses;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
	final static String AUTHORITY = "com.torrorio.sgbuses.SEARCH_SUGGESTION_PROVIDER";
	final static int MODE = DATABASE_MODE_QUERIES;

	public SearchSuggestionProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}

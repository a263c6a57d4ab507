package app.feed.store;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent search queries, offered as suggestions by the search view.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "go.ksa.shopping.suggestion.provider";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}

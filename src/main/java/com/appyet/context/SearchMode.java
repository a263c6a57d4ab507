package com.appyet.context;

/**
 * Where the list offers search: 1, the toolbar's search icon; 2, the search field in the app bar.
 */
public class SearchMode {
    private final int mode = 1;

    public int getMode() {
        return mode;
    }
}

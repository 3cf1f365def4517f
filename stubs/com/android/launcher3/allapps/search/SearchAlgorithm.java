// Stand-in for Launcher3 (the launcher host, not served): a search the drawer's search field runs.
package com.android.launcher3.allapps.search;

public interface SearchAlgorithm {

    /** Searches for the query and passes the result to the callback on the main thread. */
    void doSearch(String query, SearchController.Callback callback);

    /** Drops pending results; interruptActiveRequests also stops a search that is running. */
    void cancel(boolean interruptActiveRequests);
}

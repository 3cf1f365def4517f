// Stand-in for Launcher3 (the launcher host, not served): runs the search algorithm as the user
// types in the drawer's search field.
package com.android.launcher3.allapps.search;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;

import com.android.launcher3.ExtendedEditText;
import com.android.launcher3.LauncherActivity;

import java.util.ArrayList;

import app.common.ComponentUserKey;

public class SearchController implements TextWatcher {
    private SearchAlgorithm algorithm;
    private ExtendedEditText input;
    private Callback callback;
    private String query;

    public void initialize(SearchAlgorithm algorithm, ExtendedEditText input,
                           LauncherActivity launcher, Callback callback) {
        this.algorithm = algorithm;
        this.input = input;
        this.callback = callback;
        input.addTextChangedListener(this);
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                refreshSearchResult();
                return true;
            }
            return false;
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        query = s.toString().trim();
        if (query.isEmpty()) {
            algorithm.cancel(true);
            callback.clearSearchResult();
        } else {
            algorithm.cancel(false);
            algorithm.doSearch(query, callback);
        }
    }

    /** Runs the current query again. */
    public void refreshSearchResult() {
        if (input != null) {
            afterTextChanged(input.getText());
        }
    }

    public interface Callback {
        void onSearchResult(String query, ArrayList<ComponentUserKey> apps);

        void clearSearchResult();
    }
}

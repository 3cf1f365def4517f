// Stand-in for Launcher3 (the launcher host, not served): shows the drawer's apps, one label each;
// an empty search result shows the query it was for.
package com.android.launcher3.allapps;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class AllAppsGridAdapter extends RecyclerView.Adapter<AllAppsGridAdapter.Holder> {
    private final AppsList apps;
    private String lastSearchQuery;

    public AllAppsGridAdapter(AppsList apps) {
        this.apps = apps;
    }

    public void setLastSearchQuery(String query) {
        lastSearchQuery = query;
    }

    private boolean showsNoResult() {
        return apps.hasFilter() && apps.getShownApps().isEmpty();
    }

    @Override
    public int getItemCount() {
        return showsNoResult() ? 1 : apps.getShownApps().size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(new TextView(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        TextView text = (TextView) holder.itemView;
        text.setText(showsNoResult() ? "No apps found for \"" + lastSearchQuery + "\""
                : apps.getShownApps().get(position).title);
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(TextView view) {
            super(view);
        }
    }
}

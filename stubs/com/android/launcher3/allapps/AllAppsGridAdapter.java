// Stand-in for Launcher3 (the launcher host, not served): shows the drawer's apps, one label each,
// with the badge of the app's notifications; an empty search result shows the query it was for.
package com.android.launcher3.allapps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.launcher3.AppInfo;
import com.android.launcher3.DeviceUtils;
import com.android.launcher3.graphics.f_2;
import com.android.launcher3.notification.NotificationListener;

import app.badge.BadgeInfo;
import app.badge.BadgeRenderer;
import app.common.BadgeKey;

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
        // This stub shows each app as a plain text row in a linear list; Launcher3 binds icon
        // views laid out in a grid.
        return new Holder(new AppView(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        AppView text = (AppView) holder.itemView;
        text.app = showsNoResult() ? null : apps.getShownApps().get(position);
        text.setText(showsNoResult() ? "No apps found for \"" + lastSearchQuery + "\""
                : apps.getShownApps().get(position).title);
    }

    /** An app of the drawer; as Launcher3's icons, it draws the badge of the app's notifications. */
    static class AppView extends TextView {
        private final BadgeRenderer badgeRenderer;
        private final f_2 badgeColors = new f_2(Color.RED);
        private final Rect bounds = new Rect();
        private AppInfo app;

        AppView(Context context) {
            super(context);
            badgeRenderer = new BadgeRenderer(context, DeviceUtils.pxFromDp(48, getResources().getDisplayMetrics()));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            BadgeInfo badge = app == null ? null
                    : NotificationListener.getBadgeInfo(new BadgeKey(app.componentName.getPackageName(), app.p));
            if (badge != null) {
                bounds.set(0, 0, getWidth(), getHeight());
                badgeRenderer.draw(canvas, badgeColors, badge, bounds, 1f, new Point());
            }
        }
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(TextView view) {
            super(view);
        }
    }
}

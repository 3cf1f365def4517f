/*
 * Drives a RecyclerView grid that shows a header, then the installed games or a single no-games
 * row, then optionally a suggestions title, a slide-ad pager and the suggested folder games.
 * getItemCount, getItemViewType and toFolderIndex all derive the layout from the flags hasApps,
 * hasSlideAds and hasFolderGames, and onCreateViewHolder and onBindViewHolder switch on the
 * resulting type codes, so these must change together. updateApps and hideAdSections change the
 * flags and refresh the list. Static collections are shared by every adapter instance;
 * packageSources carries a suggested icon's click source to whoever later calls
 * consumePackageSource.
 */
package com.valsalor.gamelibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import gamedata.AdCallback;
import gamedata.AdPlacement;
import app.model.AppInfo;
import gamedata.GameItem;
import gamedata.PageType;

import com.syvano.analytics.BGNAnalytics;
import com.syvano.purchases.PurchaseManager;
import com.valsalor.gamelibrary.ads.SlideAdInfo;

import j3.RemoteConfigHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobi.bgn.launcher.R;

import app.leftscreen.EventPrefixes;
import app.leftscreen.IconLoader;

public class GameListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Static state outlives any single adapter and is shared across every instance.
     */
    private static final Set<String> seenPackages = new HashSet<>();
    private static final Map<String, AdCallback> adPlacements = new HashMap<>();
    private static final Set<String> failedPackages = new HashSet<>();
    private static final Set<String> reportedPackages = new HashSet<>();
    /**
     * Maps a package name to the source of the click on its suggested icon; filled by
     * putPackageSource and emptied entry by entry by consumePackageSource or removePackageSource.
     */
    private static final Map<String, String> packageSources = new HashMap<>();
    /**
     * Held by reference and mutated in place by updateApps, so the list passed to the constructor
     * changes along with the adapter.
     */
    private final List<AppInfo> apps;
    private final LayoutInflater inflater;
    private final FragmentManager fragmentManager;
    private final IconLoader iconLoader;
    @Nullable
    private RemoteConfigHolder remoteConfig;
    private RecyclerView recyclerView;
    /**
     * Shared by reference with each SlideAdsPagerAdapter created in onBindViewHolder.
     */
    private final List<SlideAdInfo> slideAds = new ArrayList<>();
    private final List<GameItem> folderGames = new ArrayList<>();
    private LinearLayout adContainer = null;
    /**
     * Layout flags read by getItemCount, getItemViewType and toFolderIndex; if they disagree with
     * the lists, positions map to the wrong rows.
     */
    private boolean hasSlideAds = false;
    private boolean hasFolderGames = false;
    private boolean hasApps;
    private Context context;
    private boolean isFolder;

    /**
     * Ads load by default only when premium is not unlocked.
     */
    public GameListAdapter(Context context, Fragment fragment, List<AppInfo> apps, boolean isFolder) {
        this(context, fragment, apps, isFolder, !PurchaseManager.isPremiumUnlocked());
    }

    /**
     * The context must be an AppCompatActivity, since getActivity casts it, and its Application
     * must implement RemoteConfigHolder or an IllegalStateException is thrown. hasApps is set here
     * because nothing else recomputes it until updateApps.
     */
    public GameListAdapter(Context context, Fragment fragment, List<AppInfo> apps, boolean isFolder, boolean shouldLoadAds) {
        this.isFolder = isFolder;
        this.context = context;
        this.apps = apps;
        inflater = LayoutInflater.from(context);
        fragmentManager = fragment.getChildFragmentManager();
        iconLoader = new IconLoader(context, apps);
        hasApps = apps.size() > 0;

        if (shouldLoadAds && PurchaseManager.isPremiumUnlocked()) {
            hideAdSections();
        }

        if (!(getActivity().getApplication() instanceof RemoteConfigHolder)) {
            throw new IllegalStateException("Application is not an instance of RemoteConfigHolder. Please implement the interface.");
        }

        remoteConfig = (RemoteConfigHolder) getActivity().getApplication();
    }

    /**
     * Recomputes the section flags from the lists; refreshFolderGames also drops installed apps
     * from folderGames. The data-set notification is skipped unless this adapter is the one
     * currently set on the stored RecyclerView.
     */
    private void updateVisibility() {
        hasSlideAds = slideAds.size() > 0;
        hasFolderGames = refreshFolderGames();

        if (recyclerView != null && recyclerView.getAdapter() == this) {
            notifyDataSetChanged();
        }
    }

    /**
     * Empties the shared seen, placement, reported and failed collections; packageSources is left
     * as is.
     */
    public static void clearCaches() {
        seenPackages.clear();
        adPlacements.clear();
        reportedPackages.clear();
        failedPackages.clear();
    }

    private RecyclerView.ViewHolder createAdsContainerViewHolder(ViewGroup parent) {
        return new AppIconViewHolder(inflater.inflate(R.layout.item_game_ads_container, parent, false));
    }

    private RecyclerView.ViewHolder createGameViewHolder(ViewGroup parent) {
        return new GameViewHolder(inflater.inflate(R.layout.game_row, parent, false));
    }

    /**
     * Reads and removes in one step, so a second call for the same package returns null until
     * putPackageSource stores a source again.
     */
    @Nullable
    public static String consumePackageSource(String packageName) {
        String packageSource = packageSources.get(packageName);
        removePackageSource(packageName);

        return packageSource;
    }

    private RecyclerView.ViewHolder createHelpViewHolder(ViewGroup parent) {
        return new RecyclerView.ViewHolder(inflater.inflate(R.layout.help_games, parent, false)) {
            @NonNull
            @Override
            public String toString() {
                return super.toString();
            }
        };
    }

    // Converts an adapter position into an index of folderGames.
    private int toFolderIndex(int position) {
        // With apps, the header and app rows take apps.size()+1 slots, otherwise header and
        // no-games row take two; the suggestions title takes the next slot, then the pager if
        // present. Example: 3 apps with slide ads puts the title at 4 and the pager at 5, so
        // position 6 maps to index 0; without slide ads, position 5 maps to 0.
        int helpTitlePosition = hasApps ? apps.size() + 1 : 2;
        int slideAdsPosition = hasSlideAds ? helpTitlePosition + 1 : helpTitlePosition;

        return position - (slideAdsPosition + 1);
    }

    private RecyclerView.ViewHolder createSlideAdsViewHolder(ViewGroup parent) {
        ViewPager itemView = (ViewPager) inflater.inflate(R.layout.item_slideable_views, parent, false);

        // Without an activity the inflated pager is dropped and an empty placeholder view is
        // returned instead.
        if (getActivity() == null) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                @NonNull
                @Override
                public String toString() {
                    return "null";
                }
            };
        }

        return new RecyclerView.ViewHolder(itemView) {
            @NonNull
            @Override
            public String toString() {
                return "SlideableAdsViewholder";
            }
        };
    }

    private RecyclerView.ViewHolder createTitleViewHolder(ViewGroup parent) {
        View itemView = inflater.inflate(R.layout.item_title, parent, false);
        TextView titleTextView = itemView.findViewById(R.id.itemTitleTextView);

        titleTextView.setText(parent.getContext().getString(R.string.most_popular_games));

        return new RecyclerView.ViewHolder(itemView) {
            @NonNull
            @Override
            public String toString() {
                return "GamesAdTitleViewHolder";
            }
        };
    }

    private RecyclerView.ViewHolder createNoGamesViewHolder(ViewGroup parent) {
        return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_no_games_found, parent, false)) {
            @NonNull
            @Override
            public String toString() {
                return "NoGamesViewHolder";
            }
        };
    }

    private void bindGameViewHolder(RecyclerView.ViewHolder holder, int position) {
        final GameViewHolder viewHolder = (GameViewHolder) holder;
        // Position 0 is the header, so app rows are offset by one: position 1 shows apps.get(0).
        final AppInfo app = apps.get(position - 1);
        final String packageName = app.getPackageName();
        final String title = app.getLabel();

        // Stored so onViewRecycled can cancel this holder's pending icon load.
        viewHolder.packageName = packageName;

        // On a cache miss the holder itself receives the icon later through IconLoadCallback.
        final Drawable cachedIcon = iconLoader.getIcon(packageName);

        if (cachedIcon != null) {
            viewHolder.iconView.setImageDrawable(cachedIcon);
        } else {
            iconLoader.loadIconInto(packageName, viewHolder);
        }

        viewHolder.nameView.setText(title);
        viewHolder.iconView.setOnClickListener((__) -> onGameClicked(packageName));
    }

    private void onGameClicked(String packageName) {
        openGame(packageName);
    }

    /**
     * Logs analytics events and sends a popup broadcast before launching; the host activity is
     * finished whenever the context is an Activity, even if the package has no launch intent and
     * nothing was started.
     */
    private void openGame(String packageName) {
        BGNAnalytics.event(context, EventPrefixes.getPrefix() + "_GameIcon_click").send();
        EventPrefixes.logEvent(EventPrefixes.getPrefix() + "_GameIcon_GBLS");

        EventPrefixes.track("-game-list-installed-game-icon");

        GameLibraryManager.sendPopupBroadcast(context, "https://links.example/bl_game_launcher_game_open");

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        if (launchIntent != null) {
            context.startActivity(launchIntent);
        }

        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * Removes from folderGames every element that apps contains (by equals), then reports whether
     * any suggestions remain.
     */
    private boolean refreshFolderGames() {
        folderGames.removeAll(apps);

        return folderGames.size() > 0;
    }

    /**
     * Setting the same adapter again makes the RecyclerView drop its views and rebind every row;
     * it does nothing before attachment.
     */
    private void resetAdapter() {
        if (recyclerView != null) {
            recyclerView.setAdapter(this);
        }
    }

    /**
     * A context that is not an AppCompatActivity throws ClassCastException here.
     */
    private AppCompatActivity getActivity() {
        return (AppCompatActivity) context;
    }

    /**
     * Returns without logging when context is null; the UTM parameter is built from the placement
     * together with the folder flag.
     */
    public static void trackDirectAdClick(Context context, AdPlacement placement, String packageName, boolean isFolder) {
        if (context == null)
            return;

        BGNAnalytics.event(context, "DirectAds_Click")
                .addParam("UTM", placement.getUtmParams().build(isFolder))
                .send();
    }

    public static void trackListClick(Context context, AdPlacement placement, String packageName, boolean isFolder) {
    }

    /**
     * oldApps ends up holding the removed apps and newApps the added ones, so icons are requested
     * only for new entries and evicted only for dropped ones. Example: current [A, B] and incoming
     * [B, C] request C and evict A.
     */
    public void updateApps(List<AppInfo> apps) {
        List<AppInfo> oldApps = new ArrayList<>(this.apps);
        List<AppInfo> newApps = new ArrayList<>(apps);

        oldApps.removeAll(apps);
        newApps.removeAll(this.apps);

        iconLoader.requestIcons(newApps);
        iconLoader.evict(oldApps);

        // The incoming list is copied before clear, so passing this.apps itself does not leave it
        // empty.
        List<AppInfo> updatedApps = new ArrayList<>(apps);
        this.apps.clear();
        this.apps.addAll(updatedApps);
        hasApps = this.apps.size() > 0;
        updateVisibility();
    }

    /**
     * Header plus app rows, or header plus no-games row when empty; one row for the pager; the
     * title plus one row per suggested game. Example: 3 apps, slide ads and 5 suggestions give 4 +
     * 1 + 6 = 11.
     */
    @Override
    public int getItemCount() {
        int apps = hasApps ? this.apps.size() + 1 : 2;
        int slideAds = hasSlideAds ? 1 : 0;
        int folderGamesCount = hasFolderGames ? 1 + folderGames.size() : 0;

        return apps + slideAds + folderGamesCount;
    }

    /**
     * Type codes: 2 header, 7 no-games row, 3 installed game, 4 slide pager, 5 suggestions title,
     * 6 suggested game; a position of -1 marks an absent section. In the 11-row example the title
     * sits at 4, the pager at 5 and suggestions fill 6 to 10.
     */
    @Override
    public int getItemViewType(int position) {
        int helpTitlePosition = hasApps ? -1 : 1;
        int slideAdsPosition = -1;
        int adTitlePosition = -1;

        if (hasFolderGames) {
            adTitlePosition = 0;
            // The title follows the app section, which is apps.size() rows or the single no-games
            // row.
            adTitlePosition += hasApps ? this.apps.size() : 1;
            adTitlePosition += 1;
        }

        if (hasSlideAds) {
            // Without suggestions the pager takes the slot right after the app section instead of
            // after the title.
            slideAdsPosition = hasFolderGames ? adTitlePosition + 1 : (hasApps ? this.apps.size() : 1) + 1;
        }

        return position == 0 ? 2 :
                position == helpTitlePosition ? 7 :
                        0 < position && position <= this.apps.size() + 0 ? 3 :
                                position == slideAdsPosition ? 4 :
                                        position == adTitlePosition ? 5 :
                                                6;
    }

    /**
     * Turns off both ad sections; the adapter is re-set only when a flag actually changed, which
     * avoids a needless full rebind.
     */
    public void hideAdSections() {
        boolean shouldReset = false;

        if (hasSlideAds) {
            shouldReset = true;
            hasSlideAds = false;
        }

        if (hasFolderGames) {
            shouldReset = true;
            hasFolderGames = false;
        }

        if (shouldReset) {
            resetAdapter();
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Kept so updateVisibility and resetAdapter can reach the attached list.
        this.recyclerView = recyclerView;

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private GridLayoutManager layoutManager;

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The layout manager is cached on first scroll; the cast assumes a
                // GridLayoutManager.
                if (layoutManager == null) {
                    layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                }

                if (layoutManager != null) {
                    int position = layoutManager.findLastCompletelyVisibleItemPosition();

                    // Acts only when the last fully visible row is a suggested game.
                    if (getItemViewType(position) == 6) {
                        int folderPosition = toFolderIndex(position);
                        // Rows hold four suggestions, so index / 4 gives the row. Example: index 6
                        // is in row 1, and the loop below visits 6, 5 and 4, calling loadAds and
                        // trackListClick once for each.
                        int row = folderPosition / 4;

                        // Walk back over the folder games in the same row of four.
                        while (folderPosition >= 0 && row == folderPosition / 4) {
                            final GameItem gameItem = folderGames.get(folderPosition);

                            loadAds(AdPlacement.LIST_VIEW, false);
                            trackListClick(recyclerView.getContext(), AdPlacement.LIST_VIEW, gameItem.getPackageName(), isFolder);

                            folderPosition--;
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final int type = getItemViewType(position);

        // Header, title and no-games rows (types 2, 5 and 7) need no binding.
        switch (type) {
            case 3:
                bindGameViewHolder(holder, position);
                break;
            case 4:
                if (getActivity() != null) {
                    ViewPager slideViewPager = (ViewPager) holder.itemView;

                    // The pager adapter is attached only once per pager view, so rebinding keeps
                    // the existing pages.
                    if (!(slideViewPager.getAdapter() instanceof SlideAdsPagerAdapter)) {
                        slideViewPager.setAdapter(new SlideAdsPagerAdapter(fragmentManager, this, slideAds));
                    }
                }
                break;
            case 6:
                // Relies on toFolderIndex agreeing with the layout computed in getItemViewType.
                final GameItem gameItem = folderGames.get(toFolderIndex(position));

                ((AppIconViewHolder) holder).bind(gameItem);
                break;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case 2: return createHelpViewHolder(parent);
            case 3:
                return createGameViewHolder(parent);
            case 4:
                return createSlideAdsViewHolder(parent);
            case 5:
                return createTitleViewHolder(parent);
            case 6:
                return createAdsContainerViewHolder(parent);
            case 7:
                return createNoGamesViewHolder(parent);
            default:
                // Unknown types get an empty placeholder view.
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                    @NonNull
                    @Override
                    public String toString() {
                        return "null";
                    }
                };
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Removes every scroll listener on the RecyclerView, not only the one added in
        // onAttachedToRecyclerView, and then releases the icon loader's state.
        recyclerView.clearOnScrollListeners();

        iconLoader.clear();
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        if (holder.toString().equals("SlideableAdsViewHolder")) {

        }

        // Cancelling by package name keeps a late icon from landing on a holder that now shows
        // another game.
        if (holder instanceof GameViewHolder) {
            iconLoader.cancelCallback(((GameViewHolder) holder).packageName);
        }

        super.onViewRecycled(holder);
    }

    /**
     * Pairs with consumePackageSource, which reads the entry once and removes it.
     */
    public static void putPackageSource(String packageName, String source) {
        packageSources.put(packageName, source);
    }

    public static void removePackageSource(String packageName) {
        packageSources.remove(packageName);
    }

    public void loadAds(AdPlacement adPlacement, boolean shouldForceLoad, AdCallback... adCallbacks) {
    }

    /**
     * Row for an installed game; it also serves as the IconLoadCallback target, so asynchronously
     * loaded icons go straight into its ImageView.
     */
    public static class GameViewHolder extends RecyclerView.ViewHolder implements IconLoader.IconLoadCallback {
        private final TextView nameView;
        private final ImageView iconView;
        public String packageName;

        GameViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.game_icon);
            nameView = view.findViewById(R.id.game_name);
        }

        @Override
        public void onIconLoaded(String packageName, Drawable icon) {
            iconView.setImageDrawable(icon);
        }
    }

    /**
     * Inner rather than static, so click handling can read the adapter's isFolder flag.
     */
    class AppIconViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView nameView;

        AppIconViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iconImageView);
            nameView = itemView.findViewById(R.id.appNameTextView);
        }

        void bind(final GameItem gameItem) {
            iconView.setImageResource(gameItem.getIconResId());
            nameView.setText(gameItem.getTitle());
            itemView.setOnClickListener((view) -> onIconClicked(gameItem, view));
        }

        /**
         * Records the click source under the package name, then logs a folder or home event;
         * nothing here launches the game.
         */
        private void onIconClicked(GameItem gameItem, View view) {
            putPackageSource(gameItem.getPackageName(), PageType.LIST.getSource(isFolder));

            BGNAnalytics.event(view.getContext(), isFolder ? "Folder_RG_icon_click" : "Home_RG_icon_click")
                    .send();
        }
    }
}

/*
 * Base AdViewBinder that looks up views in a root ViewGroup by IDs that subclasses supply. Title,
 * media and advertiser views go through requireViewById and throw when missing. Ad, icon,
 * call-to-action and container views go through findViewByIdOrNull, so a subclass can return 0 or
 * -1 to leave them out.
 */
package ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class AdViewHolder implements AdViewBinder {
    protected final ViewGroup root;

    public AdViewHolder(ViewGroup root) {
        this.root = root;
    }

    @IdRes
    protected abstract int getAdId();

    @IdRes
    protected abstract int getContainerId();

    @IdRes
    protected abstract int getIconId();

    @IdRes
    protected abstract int getTitleId();

    @IdRes
    protected abstract int getCtaId();

    @IdRes
    protected abstract int getAdvertiserId();

    @IdRes
    protected abstract int getMediaId();

    @IdRes
    protected abstract int getBadgeId();

    @NonNull
    protected final <U extends View> U requireViewById(@IdRes int id) {
        // Both 0 and -1 count as no ID, and either one throws instead of searching.
        if (id == -1 || id == 0) {
            throw new IllegalArgumentException("requireView cannot be called with an invalid ID. Passed ID: " + id);
        }
        U view = root.findViewById(id);
        if (view == null) {
            // The resource entry name makes the message readable; getResourceEntryName itself
            // throws if the ID is not a resource.
            final String name = root.getResources().getResourceEntryName(id);
            throw new NullPointerException("Layout " + root + " does not have a view with ID " + name);
        }
        return view;
    }

    @Nullable
    protected final <U extends View> U findViewByIdOrNull(@IdRes int id) {
        // An invalid ID returns null instead of throwing, which marks the view as optional.
        if (id == -1 || id == 0) {
            return null;
        }
        return root.findViewById(id);
    }

    // Getters
    @Nullable
    @Override
    public View getAdView() {
        // Each getter searches the view tree again, and nothing is cached.
        return findViewByIdOrNull(getAdId());
    }

    @Nullable
    @Override
    public TextView getIconView() {
        return findViewByIdOrNull(getIconId());
    }

    @NonNull
    @Override
    public TextView getTitleView() {
        return requireViewById(getTitleId());
    }

    @NonNull
    @Override
    public View getMediaView() {
        return requireViewById(getMediaId());
    }

    @Nullable
    @Override
    public TextView getCtaView() {
        return findViewByIdOrNull(getCtaId());
    }

    @NonNull
    @Override
    public TextView getAdvertiserView() {
        return requireViewById(getAdvertiserId());
    }

    @NonNull
    @Override
    public ViewGroup getRootView() {
        return root;
    }

    @Nullable
    @Override
    public ViewGroup getContainerView() {
        return findViewByIdOrNull(getContainerId());
    }
}

/*
 * Loads app icons from the PackageManager on one background thread, shrinks oversized bitmaps,
 * caches them by package name and hands them to callbacks registered through loadIconInto. The
 * constructor queues a first pass over a copy of items, and requestIcons queues more. running
 * counts passes that are queued or in progress, and loadIconInto stores a callback only while that
 * count is above zero. Delivery is posted to the main thread, where the callback is removed and
 * then called. clear stops the current pass and every later one, so the loader cannot be used
 * again after it.
 */
package app.leftscreen;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.model.AppInfo;

import mobi.bgn.launcher.R;

public class IconLoader {
    private final Context context;
    private final Map<String, Drawable> iconCache;

    private final int iconSize;
    private final List<AppInfo> items;
    private final Map<String, IconLoadCallback> callbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only by clear and never reset, so every pass that checks it afterwards stops at once.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * The passes queued and not yet ended; each ends with its own decrement.
     */
    private final AtomicInteger running = new AtomicInteger(0);

    /**
     * One thread, so passes run one after another in the order they were queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public IconLoader(Context context, List<AppInfo> items) {
        this.context = context;
        this.items = items;
        iconCache = new HashMap<>();
        callbacks = new LinkedHashMap<>();
        // Target edge length in pixels: the dimension truncated to an int.
        iconSize = (int) context.getResources().getDimension(R.dimen.game_row_image_view_width_height);

        startLoading();
    }

    private void throwIfCancelled() throws CancellationException {
        if (cancelled.get()) {
            throw new CancellationException();
        }
    }

    private void runOnWorker(Runnable task) {
        // Only offload to background if already on main thread
        if (isMainThread()) {
            if (!executor.isShutdown()) {
                executor.execute(task);
            }
        } else {
            task.run(); // Already off-main, run inline
        }
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private void loadIconsTask(List<AppInfo> appInfos) {
        loadIcons(appInfos);
    }


    /**
     * Walks infos in order and checks for cancellation before each step. A cancellation, or a list
     * changed while it is iterated, ends the pass. The finally block decrements running for every
     * pass, however it ends.
     */
    private void loadIcons(List<AppInfo> infos) {
        final int sz = infos.size();
        int index = 0;
        try {
            final PackageManager packageManager = context.getPackageManager();
            throwIfCancelled();
            for (AppInfo space : infos) {
                throwIfCancelled();
                Drawable drawable = fetchIcon(packageManager, space.getPackageName());
                if (drawable != null) {
                    // Only BitmapDrawables are scaled; other drawables are cached as returned.
                    if (drawable instanceof BitmapDrawable) {
                        throwIfCancelled();
                        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                        // A recycled bitmap is not cached, but a registered callback is still
                        // posted, with a null icon.
                        if (bitmap.isRecycled()) {
                            drawable = null;
                        } else {
                            drawable = scaleIcon((BitmapDrawable) drawable);
                        }
                    }

                    if (drawable != null) {
                        synchronized (iconCache) {
                            iconCache.put(space.getPackageName(), drawable);
                        }
                    }

                    final Drawable fIcon = drawable;

                    throwIfCancelled();
                    synchronized (callbacks) {

                        if (callbacks.containsKey(space.getPackageName())) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (callbacks) {
                                        // Removed again on the main thread, so a callback
                                        // cancelled or cleared after posting is not called, and
                                        // each callback fires at most once.
                                        IconLoadCallback callback = callbacks.remove(space.getPackageName());
                                        if (callback != null) {
                                            callback.onIconLoaded(space.getPackageName(), fIcon);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }

                throwIfCancelled();
                index += 1;
            }

        } catch (CancellationException | ConcurrentModificationException e) {
            // Drops every pending delivery posted through this handler, including ones from
            // earlier passes.
            mainHandler.removeCallbacksAndMessages(null);
        } finally {
            // Counted down when a pass ends; loadIconInto registers no callback once none is left.
            running.decrementAndGet();
        }
    }

    private void startLoading() {
        running.incrementAndGet();
        runOnWorker(this::loadAllIcons);
    }

    private void loadAllIcons() {
        // A copy is iterated, so the pass walks items as they were when it began.
        loadIcons(new ArrayList<>(items));
    }

    private Drawable fetchIcon(PackageManager packageManager, String pkgName) {
        return loadIcon(packageManager, pkgName, 0);
    }

    private Drawable scaleIcon(BitmapDrawable drawable) {
        Bitmap bitmap = drawable.getBitmap();
        // Shrinks to an iconSize square without keeping the aspect ratio: with iconSize 96, a
        // 192x144 bitmap becomes 96x96. Bitmaps within bounds are returned unchanged, never
        // enlarged.
        if (bitmap != null && (bitmap.getWidth() > iconSize || bitmap.getHeight() > iconSize)) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, true);
            return new BitmapDrawable(context.getResources(), scaled);
        }
        return drawable;
    }

    /**
     * Tries getApplicationIcon up to four times, attempts 0 to 3, then gives up with null; any
     * exception leads to a retry, not only an unknown package.
     */
    private Drawable loadIcon(PackageManager manager, String packageName, int attempt) {
        try {
            return manager.getApplicationIcon(packageName);
        } catch (Exception e) {
            if (attempt < 3) {
                return loadIcon(manager, packageName, attempt + 1);
            } else {
                return null;
            }
        }
    }

    /**
     * An empty list queues no pass. The count goes up before queueing, so loadIconInto already
     * sees the pass. The list is read when the pass runs, not copied.
     */
    public void requestIcons(List<AppInfo> infos) {
        if (infos.size() > 0) {
            running.incrementAndGet();
            runOnWorker(() ->  loadIconsTask(infos));
        }
    }

    @Nullable
    public Drawable getIcon(String packageName) {
        synchronized (iconCache) {
            return iconCache.get(packageName);
        }
    }

    public void clear() {
        // Set first, so a running pass stops at its next check while the cache and callbacks are
        // emptied.
        cancelled.set(true);
        synchronized (iconCache) {
            iconCache.clear();
        }
        synchronized (callbacks) {
            callbacks.clear();
        }
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Removes cached icons only; registered callbacks stay until a later pass caches those icons
     * again.
     */
    public void evict(List<AppInfo> infos) {
        if (infos.size() > 0) {
            synchronized (iconCache) {
                for (AppInfo info : infos) {
                    iconCache.remove(info.getPackageName());
                }
            }
        }
    }

    public void cancelCallback(String packageName) {
        synchronized (callbacks) {
            callbacks.remove(packageName);
        }
    }

    /**
     * Delivers a cached icon at once on the caller's thread. Otherwise it stores the callback
     * under the package name, replacing any earlier callback for that package, so only the latest
     * one is called.
     */
    public void loadIconInto(String packageName, IconLoadCallback callback) {
        if (callback == null || packageName == null) {
            return;
        }

        // Try cache first
        Drawable icon;
        synchronized (iconCache) {
            icon = iconCache.get(packageName);
        }

        if (icon != null) {
            callback.onIconLoaded(packageName, icon);
            return;
        }

        // Nothing is registered when no pass is running, as none would deliver it.
        if (running.get() <= 0) {
            return;
        }

        // Store callback to notify later
        synchronized (callbacks) {
            callbacks.put(packageName, callback);
        }
    }
    public interface IconLoadCallback {
        void onIconLoaded(String packageName, Drawable icon);
    }
}

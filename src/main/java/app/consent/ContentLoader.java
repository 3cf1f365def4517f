/*
 * Parses consent modules from a raw resource on one background thread and shows them in a
 * RecyclerView on the main thread. The Builder gathers consent checks and a logger, and the
 * constructor installs a vertical layout and a placeholder adapter. loadAsync queues loadContent
 * on the executor, which registers the checks, parses, and posts either applyAdapter or
 * reportError to the main handler. applyAdapter swaps in the parsed adapter and fires onDismissed,
 * onInitialized and onShown in that order. After the view detaches from its window, parsed results
 * are dropped.
 */
package app.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.Producer;

import consent.ConsentModule;
import consent.ConsentParser;
import consent.ModuleDetector;

import consent.ui.ConsentAdapter;
import consent.ui.EmptyAdapter;

import com.syvano.consentmodule.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContentLoader {
    /**
     * A single thread, so repeated loadAsync calls run one after another, never in parallel.
     */
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor();
    private final String appName;
    @NonNull
    private final RecyclerView recyclerView;
    private final Context context;
    private final EventLogger listener;
    @RawRes
    private final int resId;
    private final ConsentParser helper;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Producer<Boolean>> consentChecks;
    private final boolean skipDelay;
    @Nullable
    private final ConsentListener callback;
    /**
     * Set at the start of each load and read in applyAdapter to work out how long to delay
     * onShown.
     */
    private long startTime = 0;
    /**
     * Volatile because the detach listener writes it on the main thread while loadContent reads it
     * on the executor thread.
     */
    private volatile boolean attached = true;


    private void applyAdapter(ConsentAdapter adapter) {
        // Checked again here because the view can detach between the post and this run, and then
        // no callback fires.
        if (!attached) {
            return;
        }

        final ConsentListener currentCallback = callback;

        if (currentCallback != null) {
            currentCallback.onDismissed();
        }

        recyclerView.setAdapter(adapter);

        if (currentCallback != null) {
            currentCallback.onInitialized();
            if (!skipDelay) {
                // Keep the loading state visible for at least one second.
                final long delayNeeded = 1000L - (SystemClock.elapsedRealtime() - startTime);
                if (delayNeeded > 0L) {
                    mainHandler.postDelayed(currentCallback::onShown, delayNeeded);
                } else {
                    currentCallback.onShown();
                }
            } else {
                callback.onShown();
            }
        }
    }

    public void loadContent() {
        startTime = SystemClock.elapsedRealtime();
        try {
            // The builder's checks go to the shared ModuleDetector before parsing, on every load.
            ModuleDetector.getInstance().addCustomModels(consentChecks);
            final List<ConsentModule> contentData = helper.parse(context, resId);
            // Skips building the adapter once the view has detached.
            if (attached) {
                final ConsentAdapter adapter = new ConsentAdapter(context, contentData);
                mainHandler.post(() -> applyAdapter(adapter));
            }
        } catch (Exception e) {
            if (callback != null) {
                mainHandler.post(() -> reportError(e));
            }
        }
    }

    private ContentLoader(@NonNull String appName,
                          @NonNull RecyclerView recyclerView,
                          EventLogger listener,
                          @RawRes int resId,
                          Map<String, Producer<Boolean>> consentChecks,
                          boolean skipDelay,
                          @Nullable ConsentListener callback) {
        this.appName = appName;
        this.recyclerView = recyclerView;
        this.context = recyclerView.getContext();
        this.listener = listener;
        this.resId = resId;
        this.consentChecks = consentChecks;
        this.skipDelay = skipDelay;
        this.callback = callback;
        this.helper = new ConsentParser(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // Placeholder shown until parsed content replaces it in applyAdapter.
        recyclerView.setAdapter(new EmptyAdapter());
        recyclerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                // One-way: nothing sets attached back to true, and the listener removes itself so
                // it runs once.
                attached = false;
                view.removeOnAttachStateChangeListener(this);
            }
        });
    }

    private void reportError(Exception e) {
        callback.onError("Failed to load or parse content.", e);
    }


    /**
     * The callback is required here even though the loader's field allows null.
     */
    public static Builder builder(@NonNull RecyclerView recyclerView, @NonNull ConsentListener callback) {
        return new Builder(recyclerView, callback);
    }

    @NonNull
    public String getAppName() {
        return this.appName;
    }

    @Nullable
    public EventLogger getListener() {
        return this.listener;
    }


    /**
     * Returns immediately and the results arrive later through the main handler.
     */
    public void loadAsync() {
        executor.execute(this::loadContent);
    }

    public static class Builder {
        private final RecyclerView recyclerView;
        private final ConsentListener callback;
        private final String appName;
        private EventLogger listener;
        private final Map<String, Producer<Boolean>> consentChecks = new HashMap<>();
        /**
         * No setter changes resId or skipDelay, so every build uses these defaults.
         */
        private int resId = R.raw.a;
        private boolean skipDelay = false;

        private Builder(@NonNull RecyclerView recyclerView, @NonNull ConsentListener callback) {
            this.recyclerView = recyclerView;
            this.callback = callback;
            final Context context = recyclerView.getContext();
            // The app name comes from the application's label as resolved by the package manager.
            appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        public ContentLoader build() {
            return new ContentLoader(appName, recyclerView, listener, resId, consentChecks, skipDelay, callback);
        }

        public Builder addConsentCheck(String key, Producer<Boolean> checkProducer) {
            // HashMap put, so a repeated key replaces the earlier producer.
            consentChecks.put(key, checkProducer);
            return this;
        }

        public Builder setListener(EventLogger listener) {
            this.listener = listener;
            return this;
        }
    }


}

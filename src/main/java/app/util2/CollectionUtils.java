package app.util2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.Pair2;

import com.syvano.utils.R;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import com.valsalor.toast.ToastHelper;

public class CollectionUtils {
    private static final CollectionUtils instance = new CollectionUtils();

    /**
     * Delayed background tasks, keyed by the posted Runnable so cancelDelayed can find them by the
     * same reference. Posting the same Runnable again replaces its entry. Every access is
     * synchronized on this map.
     */
    private final Map<Runnable, ScheduledFuture<?>> pendingFutures = new LruCache<>(75);

    private final Handler mainHandler;
    private final ScheduledExecutorService scheduler;
    private final Handler backgroundHandler;

    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Written by initDebuggableFlag and checkDebuggable without a lock. It stays false until one
     * of them runs, so debug-only paths are off by default.
     */
    private boolean debuggable = false;

    private CollectionUtils() {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.scheduler = createScheduler();
        // A dedicated looper thread for backgroundHandler. It is a daemon so it never keeps the
        // JVM alive on its own.
        HandlerThread bgHandlerThread = new HandlerThread("BGNUtils-bgHandler");
        bgHandlerThread.setDaemon(true);
        bgHandlerThread.start();
        backgroundHandler = new Handler(bgHandlerThread.getLooper());
    }

    /**
     * Creates a throwable that can be used as a backup dummy throwable to get the correct debug stack trace.
     * This is only available when the app is debuggable.
     *
     * @return The throwable containing the currently available stack trace.
     */
    @Nullable
    public static Throwable createDebugTrace() {
        if (isDebuggable()) {
            Throwable throwable = new Throwable();
            throwable.fillInStackTrace();
            StackTraceElement[] debugInfoElements = throwable.getStackTrace();
            if (debugInfoElements.length > 0) {
                // The first frame belongs to createDebugTrace itself, so it is dropped and the
                // trace starts at the caller. With frames [createDebugTrace, caller, ...] of
                // length 5, the copy keeps the last 4.
                StackTraceElement[] result = new StackTraceElement[debugInfoElements.length - 1];
                System.arraycopy(debugInfoElements, 1, result, 0, result.length);
                throwable.setStackTrace(result);
            }
            return throwable;
        } else {
            return null;
        }
    }

    /**
     * Maps every item of {@code source} and adds the results to {@code target}.
     */
    public static <T, U> void mapInto(Collection<T> source, Collection<U> target, Mapper<T, U> mappingRef) {
        if (target != null && source != null) {
            for (T item : source)
                target.add(mappingRef.apply(item));
        }
    }

    public static String bytesToString(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.d("BGNUtils", "Error while creating string from byte array.", e);
            return "";
        }
    }

    /**
     * Runs a {@link Runnable} and waits for it to finish on the main thread. If the current thread is already the main
     * thread, the runnable will be ran immediately and this method finishes after that. Make sure the runnable
     * eventually finishes, otherwise this method can be blocking forever.
     *
     * @param runnable The runnable to be ran on the main thread and waited on the current thread.
     */
    public static void runOnMainThreadAndWait(final Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
            return;
        }

        final Object lock = new Object();
        final AtomicBoolean done = new AtomicBoolean(false);

        // This will queue the runnable onto main thread. Using front of queue to make
        // sure the runnable is executed as soon as possible and lock.wait() doesn't get stuck.
        if (instance.mainHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // done is set under the same lock the waiter checks. The waiter therefore either
                // sees done=true or is already waiting when notify() runs.
                synchronized (lock) {
                    done.set(true);
                    lock.notify();
                }
            }
        })) {
            // Block the current thread until the posted runnable has finished.
            // This lock.wait() can return before notify() is ran, but that's why we have the
            // check for done.get() in the if condition.
            synchronized (lock) {
                // If the runnable has already finished, prevent the calling thread from
                // getting stuck on wait (notify() in this case is called before wait()).
                if (!done.get())
                    try {
                        // An interrupt ends the wait early. The method then returns even though
                        // the runnable may not have run yet.
                        lock.wait();
                    } catch (InterruptedException ignored) {
                    }
            }
        } else {
            // If we cannot schedule the runnable, run it immediately (we won't be waiting for it in this case).
            runnable.run();
        }
    }

    /**
     * Gets a {@link String} extra, or an empty string if not available, from an {@link Intent}.
     *
     * @param i An {@link Intent} to fetch the extra from.
     * @return The String extra contained inside the intent or an empty string if the extra is not available.
     */
    @NonNull
    public static String getStringExtraOrEmpty(@Nullable Intent i, String name) {
        // Both a null intent and a missing extra give "".
        return DialogWindowHelper.ofNullable(i).map(i1 -> getStringExtra(name, i1)).orElse("");
    }

    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        // A null varargs array gives an empty mutable list rather than null.
        if (items == null) return new ArrayList<>();

        List<T> result = new ArrayList<>(items.length);
        for (T item : items)
            result.add(item);
        return result;
    }

    /**
     * Unwraps a base {@link Context} recursively from a {@link ContextWrapper} given as a parameter.
     * Any {@link Context} that extends a {@link ContextWrapper} can be used as the input for this method.
     *
     * @param contextWrapper A {@link ContextWrapper} to be unwrapped.
     * @return The base {@link Context} which is wrapped by the given {@link ContextWrapper}.
     */
    public static Context unwrapBaseContext(Context contextWrapper) {
        // Walks getBaseContext() until the context is no longer a ContextWrapper. A null input
        // comes back as null.
        while (contextWrapper instanceof ContextWrapper)
            contextWrapper = ((ContextWrapper) contextWrapper).getBaseContext();
        return contextWrapper;
    }

    /**
     * Checks if current thread is the main thread. If it isn't, it throws an {@link IllegalStateException}, otherwise does nothing.
     */
    public static void checkMainThread() {
        if (!isMainThread())
            throw new IllegalStateException("This method can only be called from the main thread.");
    }

    /**
     * Sets a custom information regarding the process the current {@link Context} object is running in.
     *
     * @param context The {@link Context} running in a specific process.
     */
    public static void setWebViewDataDirectorySuffix(Context context) {
        if (context == null) return;

        // Change the details of the WebView of this process.
        if (ActivityInterceptor.atLeastPie && !isMainProcess(context)) {
            String processInfo = getProcessName(context);
            String packageName = context.getPackageName();
            String defaultInfo = "remoteprocess";

            String finalProcessInfo;

            if (processInfo.isEmpty() || packageName == null) {
                finalProcessInfo = defaultInfo;
            } else {
                // Strips the "package:" prefix. For example, "com.app:remote" with package
                // "com.app" gives "remote". A name without that prefix is used unchanged.
                finalProcessInfo = processInfo.replace(packageName + ":", "");
            }

            // The replace can leave an empty string, for example a process named exactly
            // "com.app:". The fixed default is used then.
            if (TextUtils.isEmpty(finalProcessInfo)) {
                finalProcessInfo = defaultInfo;
            }

            try {
                // WebView throws IllegalStateException if the suffix is set after WebView was
                // already used in this process, or if it is set twice. Failures are ignored, so
                // repeated calls are harmless.
                WebView.setDataDirectorySuffix(finalProcessInfo);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Locks an object and performs an operation on it.
     *
     * @param lockObject   The object to be locked before calling the operation.
     * @param operationRef A reference to an operation to be performed on the object.
     * @param <T>          The object type.
     */
    public static <T> void acceptLocked(T lockObject, Consumer<T> operationRef) {
        // A null lock object skips the operation entirely, because synchronized(null) would throw.
        if (lockObject == null) return;

        synchronized (lockObject) {
            operationRef.accept(lockObject);
        }
    }

    /**
     * Locks an object and maps it to a new result.
     *
     * @param lockObject   The object to be locked before calling the mapping method.
     * @param defaultValue A default return value if the mapping function fails to return anything.
     * @param mappingRef   A reference to a mapping method to be used on the object.
     * @param <T>          The object type to be mapped.
     * @param <U>          The result type.
     * @return A mapped result. If the mapping function returned {@code null}, the {@code defaultValue} is returned.
     * If the {@code lockObject} is {@code null}, then {@code defaultValue} will automatically be returned as well.
     */
    public static <T, U> U mapLockedOrDefault(T lockObject, U defaultValue, Mapper<T, U> mappingRef) {
        // A null result from the mapper is replaced by defaultValue too, so callers cannot tell
        // "mapped to null" from "no object".
        if (lockObject == null) return defaultValue;

        synchronized (lockObject) {
            U result = mappingRef.apply(lockObject);
            return result != null ? result : defaultValue;
        }
    }

    public static void cancelDelayed(Runnable item) {
        synchronized (instance.pendingFutures) {
            // Only a future that has not finished is cancelled, with interruption. Its map entry
            // is left for pruneFinishedFutures to remove.
            runIfNonNull(instance.pendingFutures.get(item), CollectionUtils::cancelFuture);
        }
        // Also remove the runnable from the background handler.
        instance.backgroundHandler.removeCallbacks(item);

        pruneFinishedFutures();
    }

    /**
     * Makes the current thread sleep for a given amount of milliseconds. However, if the
     * current thread is on main thread, this won't call {@link Thread#sleep(long)} for sure
     * because it can freeze the main thread thus causing ANRs.
     *
     * @param ms The amount of milliseconds the current thread should sleep.
     * @return {@code true} if {@link Thread#sleep(long)} did not freeze the thread,
     * {@code false} if the operation was skipped (or {@link InterruptedException} was thrown).
     */
    public static boolean sleepOffMainThread(long ms) {
        // On the main thread nothing sleeps and false is returned immediately, whatever ms is.
        if (isMainThread()) return false;

        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException ignored) {
            return false;
        }
    }

    @SafeVarargs
    public static <T> Set<T> setOf(T... items) {
        // A null varargs array gives an empty mutable set. Duplicate items collapse into one.
        if (items == null) return new HashSet<>();

        Set<T> result = new HashSet<>(items.length);
        for (T item : items)
            result.add(item);
        return result;
    }

    /**
     * Opens an URL by choosing the possible {@link Activity} that can handle the given intent.
     *
     * @param context  A {@link Context} to start the activity.
     * @param rawUrl   The URL to be opened.
     * @param newStack {@code true} if this should be opened on a new activity stack,
     *                 {@code false} if it should be opened on the current one.
     * @return {@code true} if the URL was successfully opened, {@code false} otherwise.
     */
    public static boolean openLink(Context context, String rawUrl, boolean newStack) {
        if (context == null) return false;

        // Use ACTION_VIEW intent to let other applications handle the link.
        Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(rawUrl));
        // FLAG_ACTIVITY_NEW_TASK is added when newStack is true, and also by addNewTaskFlag
        // whenever context is not an Activity.
        addNewTaskFlag(context, linkIntent.addFlags(newStack ? Intent.FLAG_ACTIVITY_NEW_TASK : 0));

        // Try to open the intent, we might fail if no activity is suitable for that type of filter.
        try {
            context.startActivity(linkIntent);
            return true;
        } catch (Exception e) {
            Logger.d("BGNUtils", "Error while opening link: " + rawUrl, e);

            // ActivityNotFoundException means no app handles the URI as given. Any other
            // exception, such as a security error, falls through to the chooser path.
            if (e instanceof ActivityNotFoundException) {
                // A market:// link that cannot be opened is retried with its https://play.google.com/store/apps/ form.
                if (rawUrl.startsWith("market://"))
                    return openLink(context, rawUrl.replace("market://", "https://play.google.com/store/apps/"), newStack);
            } else {
                // Check how many apps can open this.
                int handlers = countActivityHandlers(context, linkIntent);
                // A chooser is tried only if queryIntentActivities finds at least one handler.
                // Otherwise the user gets a toast and false is returned.
                if (handlers > 0) {
                    // Open a chooser dialog if there are other apps that can open this.
                    return openChooser(context, linkIntent);
                } else {
                    // Otherwise just show the error toast, nothing can open this.
                    runOnMainThread(() -> showLinkErrorToast(context));
                }
            }
        }

        return false;
    }

    public static boolean warnIfMainThread(String tag, String message) {
        if (isMainThread()) {
            // Null unless debuggable, in which case Log.w prints no trace.
            Throwable debugException = createDebugTrace();
            Log.w(tag, "checkMainThread: " + message, debugException);
            if (isDebuggable() && debugException != null) {
                // In debug builds the trace is rethrown on a new thread. The caller still returns
                // true instead of failing.
                rethrowInBackground(debugException);
            }

            return true;
        }

        return false;
    }

    public static void initDebuggableFlag(Context context) {
        // compareAndSet makes only the first call read the flag. Later calls are no-ops, although
        // checkDebuggable can still overwrite it.
        if (instance.initialized.compareAndSet(false, true)) {
            instance.debuggable = checkDebuggable(context);
        }
    }

    /**
     * Chooses an {@link Activity} that can handle a given intent.
     *
     * @param context      A {@link Context} to start the activity.
     * @param targetIntent The intent that would be used by the decided activity.
     * @return {@code true} if the {@link Activity} was successfully opened, {@code false} otherwise.
     */
    public static boolean openChooser(Context context, Intent targetIntent) {
        // Create an options chooser, such that the user can decide how to handle the intent.
        Intent chooserIntent = Intent.createChooser(targetIntent, "link");

        // Try to show the chooser dialog.
        try {
            context.startActivity(chooserIntent);
            return true;
        } catch (Exception e) {
            Logger.d("BGNUtils", "Error while opening chooser for intent " + targetIntent, e);
            // If the chooser cannot be opened either, just show an error toast.
            runOnMainThread(() -> showChooserErrorToast(context));
        }

        return false;
    }

    public static boolean logMainThreadWarning(String tag, String message, ThrowableSource optTraceSource) {
        if (isMainThread()) {
            Throwable throwable;
            if (optTraceSource != null) {
                throwable = optTraceSource.getCreationStack();
            } else {
                throwable = createDebugTrace();
            }

            // toException gives null outside debug builds. Nothing is logged as a trace or
            // rethrown then, even when optTraceSource supplied a throwable.
            Exception debugException = toException(throwable);
            Log.w(tag, "checkMainThread: " + message, debugException);
            if (isDebuggable() && debugException != null) {
                rethrowInBackground(debugException);
            }

            return true;
        }

        return false;
    }

    public static void rethrowInBackground(Throwable exception) {
        // The wrapped exception is thrown on a fresh thread. It reaches that thread's uncaught
        // exception handler without unwinding the caller.
        new Thread(() -> rethrowUnchecked(exception)).start();
    }

    private static void pruneFinishedFutures() {
        synchronized (instance.pendingFutures) {
            // Drops entries whose future is done or cancelled, so the map only holds pending work.
            // A concurrent modification makes this pass a silent no-op.
            removeIfSafe(instance.pendingFutures.values(), CollectionUtils::isFinished);
        }
    }

    public static String truncate(String value, int maxChars) {
        if (value == null) return null;
        // maxChars must not be negative while value is non-empty, or substring throws. Example:
        // ("abcdef", 3) gives "abc".
        return value.length() > maxChars ? value.substring(0, maxChars) : value;
    }

    /**
     * Checks whether the current process is application's main process. Android apps can be configured to run with
     * certain processes called "remote processes". This method is used to determine whether the given {@link Context}
     * runs the application code in a remote or the main process.
     *
     * @return {@code true} if current process is the main process, {@code false} if running with a remote
     * process. Returns {@code true} by default.
     */
    public static boolean isMainProcess(Context context) {
        String processName;
        // A null context or empty package name counts as the main process. Callers therefore treat
        // unknowns as main.
        if (context == null) return true;
        String packageName = context.getPackageName();

        // Package name should not be empty. Nothing to be done in this case, just assume it's the main process.
        if (TextUtils.isEmpty(packageName)) return true;

        // The main process is the one whose name equals the package name.
        processName = getProcessName(context);
        // The main process is named exactly after the package, so any ":suffix" process is remote.
        // An empty process name also counts as not main.
        return processName.equals(packageName);
    }

    public static <K, V> Map<K, V> toMap(Collection<KeyValuePair<K, V>> pairs) {
        Map<K, V> result = new HashMap<>();
        // A concurrent modification stops the copy part-way. The partly filled map is returned
        // rather than an error raised.
        runSafely(() -> putAllPairs(pairs, result));
        return result;
    }

    @Nullable
    public static <T extends Context> T findContext(Context input, Class<T> desiredType, boolean useApp) {
        if (input == null) return null;

        // The application context is not reachable by walking base contexts from an Activity, so
        // it is checked first when useApp is set and an Application subtype is wanted.
        if (useApp && Application.class.isAssignableFrom(desiredType) &&
                desiredType.isInstance(input.getApplicationContext()))
            //noinspection unchecked
            return (T) input.getApplicationContext();

        while (input instanceof ContextWrapper) {
            if (desiredType.isInstance(input))
                //noinspection unchecked
                return (T) input;

            input = ((ContextWrapper) input).getBaseContext();
        }

        // The innermost, non-wrapper context is checked last, after the loop stops.
        if (desiredType.isInstance(input))
            //noinspection unchecked
            return (T) input;

        return null;
    }

    private static boolean addAllMatching(Collection target, Filter filter, Collection sourceItems) throws ConcurrentModificationException {
        boolean hasChanged = false;
        // Iterates the first parameter and adds matches to the third. addAllMatchingSafe passes
        // (source, filter, target) in that order.
        for (Object item : target) {
            if (filter.matches(item)) {
                //noinspection unchecked
                sourceItems.add(item);
                hasChanged = true;
            }
        }

        return hasChanged;
    }

    public static <T> void distinctInPlace(Collection<T> collection, EqualityCheck<T> comparison) {
        // Empty collections are skipped. A null collection throws here.
        if (collection.size() < 1) return;

        runSafely(() -> fillDistinct(collection, comparison));
    }

    private static void cancelFuture(ScheduledFuture<?> executed) {
        // cancel(true) interrupts the task if it is already running.
        if (!executed.isDone()) executed.cancel(true);
    }

    @Nullable
    public static <T extends Context> T findContextOfType(Context rootContext, Class<?> desiredComponentType, boolean useApp) {
        if (rootContext == null) return null;

        if (useApp && Application.class.isAssignableFrom(desiredComponentType) && desiredComponentType.isInstance(rootContext.getApplicationContext()))
            //noinspection unchecked
            return (T) rootContext.getApplicationContext();

        while (rootContext instanceof ContextWrapper) {
            if (desiredComponentType.isInstance(rootContext))
                //noinspection unchecked
                return (T) rootContext;
            rootContext = ((ContextWrapper) rootContext).getBaseContext();
        }

        if (desiredComponentType.isInstance(rootContext))
            //noinspection unchecked
            return (T) rootContext;

        return null;
    }

    private static boolean containsAllMapped(Collection<?> target, Collection<?> items, Mapper mapping) throws ConcurrentModificationException {
        //noinspection unchecked
        for (Object item : items)
            if (!target.contains(mapping.apply(item)))
                return false;

        return true;
    }

    public static void runMaybeAsync(boolean forceBackground, Runnable runnable) {
        pruneFinishedFutures();
        // Work is always handed to the scheduler when called from the main thread, so nothing here
        // blocks the UI. Off the main thread it runs inline unless forceBackground is set.
        if (forceBackground || isMainThread()) {
            instance.scheduler.execute(runnable);
        } else {
            runnable.run();
        }
    }

    private static void putAllPairs(Collection<? extends KeyValuePair<?, ?>> pairs, Map target) throws ConcurrentModificationException {
        for (KeyValuePair<?, ?> pair : pairs) {
            //noinspection unchecked
            target.put(pair.getKey(), pair.getValue());
        }
    }

    public static void postDelayedBackground(long delay, Runnable runnable) {
        pruneFinishedFutures();
        // A zero or negative delay runs at once, through the same path as runAsync, and is not
        // tracked for cancellation.
        if (delay <= 0)
            runAsync(runnable);
        else {
            synchronized (instance.pendingFutures) {
                // The task removes its own entry after running, so a completed runnable can be
                // posted again without a stale future.
                instance.pendingFutures.put(runnable, instance.scheduler.schedule(() -> {
                    runAndUntrack(runnable);
                }, delay, TimeUnit.MILLISECONDS));
            }
        }
    }

    private static void fillDistinct(Collection target, EqualityCheck comparison) throws ConcurrentModificationException {
        // LinkedHashSet keeps insertion order, so the first item of each group considered equal
        // through ComparingWrapper and the comparison survives, in original order.
        Set<ComparingWrapper<?>> localSet = new LinkedHashSet<>(target.size());
        List<Object> resultList = new ArrayList<>(target.size());

        for (Object item : target)
            localSet.add(new ComparingWrapper<>(item, comparison));

        for (ComparingWrapper<?> comparableItem : localSet)
            resultList.add(comparableItem.get());

        // The source is cleared only after both passes finish. A concurrent modification during
        // iteration therefore leaves it untouched.
        target.clear();
        //noinspection unchecked
        target.addAll(resultList);
    }

    public static void runOnMainThread(Runnable runnable) {
        if (!isMainThread())
            instance.mainHandler.post(runnable);
        else
            runnable.run();
    }

    private static void runAndUntrack(Runnable runnable) {
        // The entry is removed after run(). If run() throws, the entry stays until
        // pruneFinishedFutures removes it.
        runnable.run();

        synchronized (instance.pendingFutures) {
            instance.pendingFutures.remove(runnable);
        }
    }

    public static void runAtFrontOfQueue(Runnable runnable) {
        if (!isMainThread())
            instance.mainHandler.postAtFrontOfQueue(runnable);
        else
            runnable.run();
    }

    private static void forEachNonNull(Collection<?> target, Consumer consumerRef) throws ConcurrentModificationException {
        for (Object item : target) {
            if (item != null) {
                //noinspection unchecked
                consumerRef.accept(item);
            }
        }
    }

    public static void postDelayedMain(long delay, Runnable runnable) {
        if (delay <= 0)
            runOnMainThread(runnable);
        else
            instance.mainHandler.postDelayed(runnable, delay);
    }

    public static void forEachEntry(Map<?, ?> target, BiConsumer request) throws ConcurrentModificationException {
        Set<? extends Map.Entry<?, ?>> items = target.entrySet();

        for (Map.Entry<?, ?> entry : items) {
            if (entry.getKey() != null && entry.getValue() != null) {
                //noinspection unchecked
                request.accept(entry.getKey(), entry.getValue());
            }
        }
    }

    public static <T> void drainQueue(Queue<T> queue, Consumer<T> consumer) {
        Queue<T> internalList;

        synchronized (queue) {
            // The snapshot is taken and the queue cleared under the queue's monitor, so nothing
            // that callers add while holding that monitor is cleared unseen.
            internalList = new LinkedBlockingQueue<>(queue);
            queue.clear();
        }

        // The consumer runs outside the lock, on the snapshot, so it may add to the original queue
        // safely.
        drainQueueSafe(internalList, consumer);
    }

    private static void forEachNonNullArray(Object[] target, Consumer consumerRef) throws ConcurrentModificationException {
        for (Object item : target) {
            if (item != null) {
                //noinspection unchecked
                consumerRef.accept(item);
            }
        }
    }

    private static void drainPoll(Queue<?> queue, Consumer consumer) throws ConcurrentModificationException {
        // Null elements polled are skipped rather than passed on.
        while (queue.size() > 0) {
            Object data = queue.poll();
            if (data != null) {
                //noinspection unchecked
                consumer.accept(data);
            }
        }
    }

    private static boolean anyNonNullArray(Object[] target, Predicate predicateRef) throws ConcurrentModificationException {
        for (Object item : target) {
            if (item != null) {
                //noinspection unchecked
                if (predicateRef.test(item)) {
                    return true;
                }
            }
        }

        return false;
    }

    private static void forEachInstance(Collection<?> target, Class<?> classFilter, Consumer consumerRef) throws ConcurrentModificationException {
        for (Object item : target) {
            if (classFilter.isInstance(item)) {
                //noinspection unchecked
                consumerRef.accept(item);
            }
        }
    }

    private static void putBundleValue(boolean allowNulls, Bundle bundle, Pair2<String, Object> valueSource) {
        String key = valueSource.getFirst();
        Object value = valueSource.getSecond();

        // With allowNulls the key is stored with a null value. Without it the key is omitted.
        if (value == null) {
            // If the value is null, simply put the key. In this case I choose to put a parcelable instead of string.
            if (allowNulls) {
                bundle.putParcelable(key, null);
            }
        } else if (value instanceof Integer) {
            bundle.putInt(key, (int) value);
        } else if (value instanceof Float) {
            bundle.putFloat(key, (float) value);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(key, (boolean) value);
        } else if (value instanceof Double) {
            bundle.putDouble(key, (double) value);
        } else if (value instanceof Long) {
            bundle.putLong(key, (long) value);
        } else if (value instanceof Character) {
            bundle.putChar(key, (char) value);
        } else if (value instanceof int[]) {
            bundle.putIntArray(key, (int[]) value);
        } else if (value instanceof float[]) {
            bundle.putFloatArray(key, (float[]) value);
        } else if (value instanceof char[]) {
            bundle.putCharArray(key, (char[]) value);
        } else if (value instanceof boolean[]) {
            bundle.putBooleanArray(key, (boolean[]) value);
        } else if (value instanceof double[]) {
            bundle.putDoubleArray(key, (double[]) value);
        } else if (value instanceof long[]) {
            bundle.putLongArray(key, (long[]) value);
        } else if (value instanceof CharSequence) {
            bundle.putCharSequence(key, (CharSequence) value);
        } else if (value instanceof String[]) {
            bundle.putStringArray(key, (String[]) value);
        } else if (value instanceof CharSequence[]) {
            bundle.putCharSequenceArray(key, (CharSequence[]) value);
        } else if (value instanceof Parcelable) {
            bundle.putParcelable(key, (Parcelable) value);
        } else if (value instanceof Parcelable[]) {
            bundle.putParcelableArray(key, (Parcelable[]) value);
        } else if (value instanceof ArrayList<?>) {
            ArrayList<?> collection = (ArrayList<?>) value;
            // The list type is decided from the first element only. An empty list, or a first
            // element of any other type, is silently not stored.
            if (collection.size() > 0) {
                if (collection.get(0) instanceof String) {
                    //noinspection unchecked
                    bundle.putStringArrayList(key, (ArrayList<String>) collection);
                } else if (collection.get(0) instanceof CharSequence) {
                    //noinspection unchecked
                    bundle.putCharSequenceArrayList(key, (ArrayList<CharSequence>) collection);
                } else if (collection.get(0) instanceof Integer) {
                    //noinspection unchecked
                    bundle.putIntegerArrayList(key, (ArrayList<Integer>) collection);
                }
            }
        } else if (value instanceof SparseArray<?>) {
            SparseArray<?> sparseArray = (SparseArray<?>) value;
            // Only a non-empty SparseArray whose first value is Parcelable is stored. Anything
            // else is skipped without error.
            if (sparseArray.size() > 0 && sparseArray.get(sparseArray.keyAt(0)) instanceof Parcelable) {
                //noinspection unchecked
                bundle.putSparseParcelableArray(key, (SparseArray<? extends Parcelable>) sparseArray);
            }
        } else if (value instanceof Serializable) {
            bundle.putSerializable(key, (Serializable) value);
        } else {
            // putBinder needs API 18. On older levels, or for any other type, this throws.
            boolean canSendIBinders = ActivityInterceptor.atLeastJellyBeanMr2;

            if (canSendIBinders && value instanceof IBinder) {
                bundle.putBinder(key, (IBinder) value);
            } else {
                throw new IllegalArgumentException("Unknown type: " + value.getClass());
            }
        }
    }

    public static <T, U> boolean anyInstance(List<T> items, Class<U> castToType, Predicate<U> predicateRef) {
        if (items == null) return false;

        // Iterates from the end. Example: with items [a, b, c], c is tested first.
        for (int i = items.size() - 1; i >= 0; i--) {
            T item = items.get(i);
            if (castToType.isInstance(item) && predicateRef.test(castToType.cast(item))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Performs a reverse for each iteration on a {@link List} collection, starting at the end of the list and
     * gradually decreasing the index to 0.
     *
     * @param items                The items to iterate over.
     * @param backwardsConsumerRef A reference to an operation to be performed on each element of the iteration.
     * @param <T>                  The collection type.
     */
    public static <T> void forEachReverse(List<T> items, Consumer<T> backwardsConsumerRef) {
        if (items == null) return;

        for (int i = items.size() - 1; i >= 0; i--) {
            // The size check guards against the consumer shrinking the list mid-loop. Null
            // elements are skipped.
            if (items.size() > i && items.get(i) != null) {
                //noinspection unchecked
                backwardsConsumerRef.accept(items.get(i));
            }
        }
    }

    public static <T> boolean anyReverse(List<T> items, Predicate<T> predicateRef) {
        if (items == null) return false;

        for (int i = items.size() - 1; i >= 0; i--) {
            // The size check here also tolerates the list shrinking during iteration.
            if (items.size() > i && items.get(i) != null) {
                //noinspection unchecked
                if (predicateRef.test(items.get(i))) {
                    return true;
                }
            }
        }

        return false;
    }

    private static void collectInstances(Collection<?> target, Class<?> classFilter, List instanceList) throws ConcurrentModificationException {
        for (Object item : target) {
            if (classFilter.isInstance(item)) {
                instanceList.add(item);
            }
        }
    }

    /**
     * Fetches the current value stored by a {@link ValueSource}, ensuring that the current value can
     * also be fetched and cleared atomically.
     *
     * @param valueSource A {@link ValueSource} to get the value from.
     * @param clearAfter  {@code true} if the value should be cleared as it is retrieved,
     *                    {@code false} if it should remain in the {@link ValueSource}.
     * @param <T>         The return value of the {@link ValueSource}.
     * @return The current value stored by the {@link ValueSource} or {@code null} if the
     * {@code valueSource} parameter is {@code null}.
     */
    @Nullable
    public static <T> T takeValue(ValueSource<T> valueSource, boolean clearAfter) {
        if (valueSource == null) return null;

        // The get and the clear are two separate calls. They are atomic only if the ValueSource
        // makes them so.
        T result = valueSource.get();

        if (clearAfter) {
            valueSource.clear();
        }

        return result;
    }

    public static boolean containsInstance(Collection<?> target, Class<?> expectedType) throws ConcurrentModificationException {
        for (Object item : target)
            if (expectedType.isInstance(item))
                return true;

        return false;
    }

    @NonNull
    public static String getActionOrEmpty(@Nullable Intent intent) {
        // A null intent or a null action both give "".
        return DialogWindowHelper.ofNullable(intent).map(Intent::getAction).orElse("");
    }

    private static void removeMappedFrom(Collection<?> items, Collection<?> target, Mapper mappingRef) throws ConcurrentModificationException {
        for (Object item : items)
            target.remove(mappingRef.apply(item));
    }

    public static boolean removeIf(Collection target, Filter filterRef) throws ConcurrentModificationException {
        Iterator<?> iterator = target.iterator();
        boolean hasChanged = false;

        while (iterator.hasNext()) {
            //noinspection unchecked
            if (filterRef.matches(iterator.next())) {
                iterator.remove();
                hasChanged = true;
            }
        }

        return hasChanged;
    }

    private static boolean removeValuesIf(Map<?, ?> map, Filter filterRef) throws ConcurrentModificationException {
        Iterator<?> iterator = map.values().iterator();
        boolean hasChanged = false;

        while (iterator.hasNext()) {
            //noinspection unchecked
            if (filterRef.matches(iterator.next())) {
                iterator.remove();
                hasChanged = true;
            }
        }

        return hasChanged;
    }

    @SafeVarargs
    @Nullable
    public static Bundle bundleOf(boolean allowNulls, Pair2<String, Object>... contents) {
        Bundle result = null;
        // Null or empty contents return null, not an empty Bundle.
        if (contents == null || contents.length == 0)
            return result;

        // If nulls are not allowed and all bundle data is null, return a null reference.
        if (!anyNonNullArraySafe(contents, CollectionUtils::isValidPair) && !allowNulls)
            return null;

        result = new Bundle();
        Bundle finalResult = result;
        // Null pairs are skipped. A pair with an unsupported value type throws from
        // putBundleValue.
        forEachNonNullArraySafe(contents, pair -> putBundleValue(allowNulls, finalResult, pair));

        return result;
    }

    /**
     * Calculates the difference between two lists.
     *
     * @param currentList The currently used list.
     * @param otherList   The other list.
     * @param <T>         The list element type.
     * @return A {@link Pair2} containing the inserted items as a {@link List} as {@link Pair2#getFirst()}
     * and items that were removed as a {@link List} - {@link Pair2#getSecond()}.
     */
    public static <T> Pair2<List<T>, List<T>> diffLists(Collection<T> currentList, Collection<T> otherList) {
        List<T> insertedItems;
        List<T> removedItems;

        // Handle the null cases.
        if (currentList == null) {
            // With no current list, everything in otherList counts as removed.
            return otherList != null ? Pair2.create(Collections.emptyList(), new ArrayList<>(otherList)) :
                    Pair2.create(Collections.emptyList(), Collections.emptyList());
        } else if (otherList == null) {
            return Pair2.create(new ArrayList<>(currentList), Collections.emptyList());
        }

        insertedItems = new ArrayList<>();
        removedItems = new ArrayList<>();

        // Inserted means in current but not other, and duplicates are kept once. Example: current
        // [1,1,2] and other [2,3] give inserted [1] and removed [3]. Each contains() is linear, so
        // this is quadratic.
        addAllMatchingSafe(insertedItems, currentList, item -> !otherList.contains(item) && !insertedItems.contains(item));
        addAllMatchingSafe(removedItems, otherList, item -> !currentList.contains(item) && !removedItems.contains(item));

        return Pair2.create(insertedItems, removedItems);
    }

    /**
     * Easy to find a key stored in a map, by searching only with the value it maps to.
     *
     * @param map   The map instance used to find the key.
     * @param value Searched value used as criteria to find a key.
     * @param <K>   The key type.
     * @param <V>   The value type.
     * @return The key mapped to the value given as a parameter. If the map is {@code null} or the no
     * key-value match is found, this will return {@code null}.
     */
    @Nullable
    public static <K, V> K findKeyByValue(Map<K, V> map, V value) {
        if (map == null) return null;

        for (Map.Entry<K, V> entry : map.entrySet()) {
            // equalsNullable lets a null value match a null entry. If several keys share the
            // value, whichever the map iterates first wins.
            if (equalsNullable(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static boolean isProviderRegistered(Context context, Class<? extends ContentProvider> providerClass) {
        // Sanity check.
        if (context == null || providerClass == null)
            return false;

        String providerName = providerClass.getName();

        try {
            List<ProviderInfo> contentProviders = context.getPackageManager().queryContentProviders(context.getPackageName(), android.os.Process.myUid(), 0);

            if (contentProviders == null) {
                return false;
            }

            for (ProviderInfo registeredProvider : contentProviders) {
                // This is a substring match of the registered name within the class name, not
                // equality.
                if (providerName.contains(registeredProvider.name)) {
                    return true;
                }
            }

            return false;
        } catch (Exception ignored) {
            // A query failure is treated as registered, so callers do not act on an unknown state.
            return true;
        }
    }

    @NonNull
    public static <T, U> T findOrThrow(Collection<T> collection, @NonNull U searchedValue, Mapper<T, U> mappingRef) {
        // A null mapping result never matches, because equals is called on searchedValue.
        for (T item : collection) {
            if (searchedValue.equals(mappingRef.apply(item))) {
                return item;
            }
        }

        Logger.error("BGNUtils", String.format("Could not find item %1$s in collection: %2$s", searchedValue, TextUtils.join("\n", collection)));
        // Not finding the item is reported as NullPointerException after the whole collection is
        // logged.
        throw new NullPointerException("Searched item not found in collection.");
    }

    public static <K, V> V getOrCompute(Map<K, V> interpolationIndexer, K i, Factory<V> factory) {
        // With no map the factory result is returned uncached.
        if (interpolationIndexer == null)
            return factory.create();

        V result = interpolationIndexer.get(i);
        // Stored null values count as absent, so they are recomputed and overwritten.
        if (result != null) return result;

        result = factory.create();
        interpolationIndexer.put(i, result);
        return result;
    }

    /**
     * Checks which process the given {@link Context} object is running in.
     *
     * @param context A {@link Context} running in a specific process.
     * @return The process name that the {@link Context} is running in.
     */
    public static String getProcessName(Context context) {
        // On Pie and above the name comes from Application.getProcessName, and context is not
        // needed.
        if (ActivityInterceptor.atLeastPie) {
            String result = Application.getProcessName();
            return result == null ? "" : result;
        }

        if (context == null) return "";

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (activityManager == null) return "";

        List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();

        if (processList == null) return "";

        // Below Pie the name is found by matching this process's pid in the running-process list.
        // "" is returned whenever that fails.
        int pid = android.os.Process.myPid();

        if (TextUtils.isEmpty(context.getPackageName())) return "";

        for (ActivityManager.RunningAppProcessInfo processInfo : processList) {
            if (processInfo != null && processInfo.pid == pid) {
                String result = processInfo.processName;
                return result != null ? result : "";
            }
        }

        return "";
    }

    public static <T, U> U computeOnMainThreadOr(T subject, U defaultValue, final Mapper<T, U> mappingRef) {
        if (isMainThread()) return mappingRef.apply(subject);

        final Object lock = new Object();
        final AtomicBoolean done = new AtomicBoolean(false);
        final Box<U> result = new Box<>();

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                result.value = mappingRef.apply(subject);
                synchronized (lock) {
                    done.set(true);
                    lock.notifyAll();
                }
            }
        };

        // This will queue the runnable onto main thread. Using front of queue to make
        // sure the runnable is executed as soon as possible and lock.wait() doesn't get stuck.
        instance.mainHandler.postAtFrontOfQueue(runnable);

        // Block the current thread until the posted runnable has finished.
        // This lock.wait() can return before notify() is ran, but that's why we have the
        // check for done.get() in the if condition.
        synchronized (lock) {
            // If the runnable has already finished, prevent the calling thread from
            // getting stuck on wait (notify() in this case is called before wait()).
            if (!done.get())
                try {
                    lock.wait();
                } catch (InterruptedException ignored) {
                    // Interrupted before the main thread finished, so the default is returned and
                    // the late result is discarded.
                    return defaultValue;
                }

            // If we have result already (when notify was called), return it, otherwise return default value to avoid NPE.
            return done.get() ? result.value : defaultValue;
        }
    }

    public static <T, U extends T, V> V ifInstanceOf(T toCheck, Class<U> subType, V defaultRes, Mapper<U, V> mappingFunc) {
        if (subType.isInstance(toCheck))
            //noinspection unchecked
            return mappingFunc.apply((U) toCheck);

        return defaultRes;
    }

    public static <T> T callOnMainThread(T defaultValue, final LockedAction<T> action) {
        // On the main thread the action runs inline, so there is no queueing and no risk of
        // deadlocking on itself.
        if (isMainThread()) return action.call();

        final Object lock = new Object();
        final AtomicBoolean done = new AtomicBoolean(false);
        final Box<T> result = new Box<>();

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                result.value = action.call();
                synchronized (lock) {
                    done.set(true);
                    lock.notifyAll();
                }
            }
        };

        // This will queue the runnable onto main thread. Using front of queue to make
        // sure the runnable is executed as soon as possible and lock.wait() doesn't get stuck.
        instance.mainHandler.postAtFrontOfQueue(runnable);

        // Block the current thread until the posted runnable has finished.
        // This lock.wait() can return before notify() is ran, but that's why we have the
        // check for done.get() in the if condition.
        synchronized (lock) {
            // If the runnable has already finished, prevent the calling thread from
            // getting stuck on wait (notify() in this case is called before wait()).
            if (!done.get())
                try {
                    lock.wait();
                } catch (InterruptedException ignored) {
                    // On interrupt, defaultValue is returned even if the action later completes.
                    return defaultValue;
                }

            // If we have result already (when notify was called), return it, otherwise return default value to avoid NPE.
            return done.get() ? result.value : defaultValue;
        }
    }

    @Nullable
    public static <T, U extends T> U firstInstance(Collection<T> target, Class<U> instanceClass) {
        if (target == null) return null;

        // The whole collection is filtered just to take the first match.
        List<U> instances = filterInstances(target, instanceClass);
        if (instances.size() > 0)
            return instances.get(0);
        else
            return null;
    }

    public static <T, U extends T> List<U> filterInstances(Collection<T> target, Class<U> instanceClass) {
        final List instances = new ArrayList();

        if (target == null) return instances;

        runSafely(() -> collectInstances(target, instanceClass, instances));
        return instances;
    }

    @Nullable
    public static Exception toException(Throwable t) {
        // Null in release builds, so callers log and rethrow only when debuggable. A non-Exception
        // throwable is wrapped.
        return isDebuggable() ? (t instanceof Exception ? (Exception) t : new Exception(t)) : null;
    }

    public static <T, U extends T> void consumeIfInstance(T toCheck, Class<U> subType, Consumer<U> operationRef) {
        if (subType.isInstance(toCheck))
            //noinspection unchecked
            operationRef.accept((U) toCheck);
    }

    @Override
    protected void finalize() throws Throwable {
        // Clears every pending main-thread callback of this handler and stops the scheduler from
        // accepting work. Failures are ignored so super.finalize still runs.
        try {
            mainHandler.removeCallbacksAndMessages(null);
            scheduler.shutdown();
        } catch (Throwable ignored) {
        }
        super.finalize();
    }

    public static <T> boolean runIfNonNull(T item, Consumer<T> consumerRef) {
        if (item != null) {
            consumerRef.accept(item);
            return true;
        }
        return false;
    }

    public static <T> boolean addAllMatchingSafe(Collection<T> target, Collection<T> source, Filter<T> filter) {
        // The result is false both when nothing matched and when a concurrent modification
        // interrupted the copy.
        return callSafely(() -> addAllMatching(source, filter, target));
    }

    // Runs the action, ignoring a concurrent modification.
    private static void runSafely(Action action) {
        try {
            action.run();
        } catch (ConcurrentModificationException ignored) {
        }
    }

    // Runs the action, returning false on a concurrent modification.
    private static boolean callSafely(ConditionalAction action) {
        try {
            return action.run();
        } catch (ConcurrentModificationException ignored) {
            return false;
        }
    }

    public static boolean isInRange(long value, long min, long max) {
        // Both bounds are inclusive. Example: isInRange(5, 5, 10) is true.
        return value >= min && value <= max;
    }

    public static <T, U extends T> boolean hasInstance(Collection<T> target, Class<U> expectedType) {
        if (target != null && expectedType != null)
            return callSafely(() -> containsInstance(target, expectedType));
        return false;
    }

    public static boolean hasFlag(int value, int flag) {
        // All bits of flag must be set. Example: value 0b0110 with flag 0b0010 is true. A flag of
        // 0 is always true.
        return (value & flag) == flag;
    }

    public static void removeMainCallbacks(Runnable runnable) {
        instance.mainHandler.removeCallbacks(runnable);
    }

    public static boolean isDebuggable() {
        return instance.debuggable;
    }

    public static boolean checkDebuggable(Context context) {
        // This also updates the shared flag, bypassing the initDebuggableFlag once-only guard.
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        instance.debuggable = debuggable;
        return debuggable;
    }

    public static <T, U> boolean containsAll(Collection<T> target, Collection<U> items, Mapper<U, T> mappingRef) {
        // Returns false on a concurrent modification, the same as a missing element. Empty items
        // give true.
        return callSafely(() -> containsAllMapped(target, items, mappingRef));
    }

    @Nullable
    public static <T extends Context> T findContextCheckingApp(Context input, Class<T> desiredType) {
        return findContext(input, desiredType, true);
    }

    public static boolean isMainThread() {
        // myLooper() is null on threads without a looper, so those count as not main.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static ScheduledExecutorService createScheduler() {
        // One thread per available CPU, and never fewer than 1.
        return Executors.newScheduledThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors()),
                new NamedThreadFactory("BGNUtils"));
    }

    @Nullable
    public static <T extends Context> T findContextOfTypeCheckingApp(Context rootContext, Class<?> desiredComponentType) {
        return findContextOfType(rootContext, desiredComponentType, true);
    }

    public static <T> boolean equalsNullable(@Nullable T first, @Nullable T second) {
        // The same reference, including both null, counts as equal. Exactly one null never does.
        if (first == second) return true;
        if (first != null && second != null) return first.equals(second);
        return false;
    }

    private static boolean isFinished(ScheduledFuture<?> future) {
        return future.isCancelled() || future.isDone();
    }

    public static Intent addNewTaskFlag(Context context, Intent intent) {
        if (intent == null) return null;
        if (context == null) return intent;
        // Starting an activity from a non-activity context requires a new task.
        return intent.addFlags(context instanceof Activity ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static void runAsync(Runnable runnable) {
        runMaybeAsync(false, runnable);
    }

    public static <T> void forEachSafe(Collection<T> target, Consumer<T> consumerRef) {
        if (target == null) return;
        runSafely(() -> forEachNonNull(target, consumerRef));
    }

    public static <K, V> void forEachEntrySafe(Map<K, V> target, BiConsumer<K, V> request) {
        if (target == null) return;
        runSafely(() -> forEachEntry(target, request));
    }

    public static <T> void drainQueueSafe(Queue<T> queue, Consumer<T> consumer) {
        if (queue == null) return;
        runSafely(() -> drainPoll(queue, consumer));
    }

    public static <T> void forEachNonNullArraySafe(T[] target, Consumer<T> consumerRef) {
        if (target == null) return;
        runSafely(() -> forEachNonNullArray(target, consumerRef));
    }

    private static boolean isValidPair(Pair2<?, ?> pair) {
        return pair != null && pair.getFirst() != null && pair.getSecond() != null;
    }

    public static <T> boolean anyNonNullArraySafe(T[] target, Predicate<T> predicateRef) {
        if (target == null) return false;
        return callSafely(() -> anyNonNullArray(target, predicateRef));
    }

    public static <T, U> void forEachInstanceSafe(Collection<T> target, Class<U> classFilter, Consumer<U> consumerRef) {
        if (target == null) return;
        runSafely(() -> forEachInstance(target, classFilter, consumerRef));
    }

    public static String formatUs(String format, Object... args) {
        // Locale.US keeps digits and decimal separators stable, whatever the device locale.
        return String.format(Locale.US, format, args);
    }

    private static String getStringExtra(String name, Intent intent) {
        return intent.getStringExtra(name);
    }

    public static int countActivityHandlers(Context context, Intent intent) {
        if (context != null && intent != null) {
            try {
                // A query failure counts as no handlers.
                return context.getPackageManager().queryIntentActivities(intent, 0).size();
            } catch (Exception ignored) {
                return 0;
            }
        }
        return 0;
    }

    public static int clampInt(int value, int min, int max) {
        // If min > max the result is always min. Example: clampInt(5, 10, 3) gives 10.
        return Math.max(min, Math.min(value, max));
    }

    public static long clampLong(long value, long min, long max) {
        return Math.max(min, Math.min(value, max));
    }

    private static void showLinkErrorToast(Context context) {
        ToastHelper.makeText(context, R.string.no_app_to_open_link, Toast.LENGTH_SHORT).show();
    }

    private static void showChooserErrorToast(Context context) {
        ToastHelper.makeText(context, R.string.chooser_open_failed, Toast.LENGTH_SHORT).show();
    }

    private static void rethrowUnchecked(Throwable exception) {
        // Wrapping lets checked throwables be thrown without a throws clause.
        throw new RuntimeException(exception);
    }

    public static void logInfo(String message) {
        Logger.info("BGNUtils", message);
    }

    // Reads the thread time of the main thread.
    public static long mainThreadTimeMillis() {
        // Off the main thread this blocks until the main thread runs the lambda. It gives 0 if
        // interrupted.
        return computeOnMainThreadOr(null, 0L, ignored -> SystemClock.currentThreadTimeMillis());
    }

    public static void postToMain(Runnable runnable) {
        instance.mainHandler.post(runnable);
    }

    @NonNull
    public static String identityString(Object object) {
        if (object == null) return "";
        // The same form as Object.toString's default, for example "java.lang.Object@1b6d3586", but
        // it ignores any toString override.
        return object.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(object));
    }

    public static <T> T valueOrDefault(T value, T defaultValue) {
        return value == null ? defaultValue : value;
    }

    public static <K, V> V getOrDefault(Map<K, V> map, K key, V defaultValue) {
        if (map == null) return defaultValue;

        V result = map.get(key);
        // A key mapped to null is treated as missing.
        if (result != null) return result;
        return defaultValue;
    }

    public static <T, U> void removeAllMapped(Collection<T> target, Collection<U> items, Mapper<U, T> mappingRef) {
        if (target != null && items != null)
            runSafely(() -> removeMappedFrom(items, target, mappingRef));
    }

    public static <T> boolean removeIfSafe(Collection<T> target, Filter<T> filterRef) {
        return callSafely(() -> removeIf(target, filterRef));
    }

    public static <K, V> boolean removeValuesIfSafe(Map<K, V> map, Filter<V> filterRef) {
        return callSafely(() -> removeValuesIf(map, filterRef));
    }

    public static <T, U extends T> U castOrNull(T toCheck, Class<U> subType) {
        // A null toCheck is never an instance, so it gives null.
        if (subType.isInstance(toCheck))
            //noinspection unchecked
            return (U) toCheck;
        return null;
    }

    public static <T> T nonNullOr(T value, T defaultValue) {
        if (value == null) return defaultValue;
        return value;
    }

    public static <T, U> U mapIfNonNull(T value, U defaultValue, Mapper<T, U> mappingRef) {
        if (value != null) return mappingRef.apply(value);
        return defaultValue;
    }

     // The names the callers use for the members above.

    public static boolean isDebug() { return isDebuggable(); }
    public static <T> T orDefault(T value, T defaultValue) { return valueOrDefault(value, defaultValue); }
    public static <T> T firstNonNull(T value, T defaultValue) { return nonNullOr(value, defaultValue); }
    public static boolean hasFlags(int value, int flag) { return hasFlag(value, flag); }
    public static String format(String format, Object... args) { return formatUs(format, args); }
    public static String objectIdentityString(Object object) { return identityString(object); }
    public static void postMainThread(Runnable runnable) { postToMain(runnable); }
    public static void deliverResultAsync(Runnable runnable) { postToMain(runnable); }
    public static void cancelMainThread(Runnable runnable) { removeMainCallbacks(runnable); }
    public static void runTask(boolean forceBackground, Runnable runnable) { runMaybeAsync(forceBackground, runnable); }
    public static void runIf(boolean condition, Runnable runnable) { if (condition) runnable.run(); }
    public static void runSafe(Runnable runnable) { runSafely(runnable::run); }
    public static void logDebug(String message) { Logger.debug("BGNUtils", message); }
    public static void reportException(Throwable t) { Logger.error("BGNUtils", "Reported exception.", t); }
    public static Exception cleanThrowable(Throwable t) { return toException(t); }
    public static long getThreadTimeMillis() { return mainThreadTimeMillis(); }
    public static void initialize(Context context) { initDebuggableFlag(context); }
    /** No synchronous (test) mode and no fast purchase queries are switched on in this build. */
    public static boolean isSynchronousMode() { return false; }
    public static boolean isFastQueryEnabled() { return false; }
    public static String getFragmentTag(androidx.fragment.app.Fragment fragment) { return nonNullOr(fragment.getTag(), fragment.getClass().getName()); }
    public static boolean openUrl(Context context, String rawUrl, boolean newStack) { return openLink(context, rawUrl, newStack); }
    public static <T extends Context> T findContextInApp(Context input, Class<T> desiredType) { return findContextCheckingApp(input, desiredType); }
    public static <T extends Context> T findContextOfTypeInApp(Context rootContext, Class<?> desiredComponentType) { return findContextOfTypeCheckingApp(rootContext, desiredComponentType); }
    public static <T, U extends T> U castIfInstance(T toCheck, Class<U> subType) { return castOrNull(toCheck, subType); }
    public static <T, U extends T, V> V mapIfInstance(T toCheck, Class<U> subType, V defaultRes, Mapper<U, V> mappingFunc) { return ifInstanceOf(toCheck, subType, defaultRes, mappingFunc); }
    public static <T> void forEach(Collection<T> target, Consumer<T> consumerRef) { forEachSafe(target, consumerRef); }
    public static <K, V> K findKey(Map<K, V> map, V value) { return findKeyByValue(map, value); }
    public static <T> void removeDuplicates(Collection<T> collection, EqualityCheck<T> comparison) { distinctInPlace(collection, comparison); }
    public static <T> void runSynchronized(T lockObject, Consumer<T> operationRef) { acceptLocked(lockObject, operationRef); }
    public static <T, U> U applyLocked(T lockObject, U defaultValue, Mapper<T, U> mappingRef) { return mapLockedOrDefault(lockObject, defaultValue, mappingRef); }
    public static <T, U> void transformInto(Collection<T> source, Collection<U> target, Mapper<T, U> mappingRef) { mapInto(source, target, mappingRef); }
    public static <T, U> boolean containsAllMappedSafe(Collection<T> target, Collection<U> items, Mapper<U, T> mappingRef) { return containsAll(target, items, mappingRef); }
    public static <T, U> void removeMappedSafe(Collection<T> target, Collection<U> items, Mapper<U, T> mappingRef) { removeAllMapped(target, items, mappingRef); }

   /**
     * Simple interface used to retrieve only one output parameter.
     *
     * @param <Result> The result value returned by this mapper function once finished running.
     */
    public interface Mapper<Param, Result> {
        /**
         * The method executing the mapping behavior for the output value. This gives the
         * ability to map this method as a simple reference.
         *
         * @return The value obtained from {@code someParam}.
         * @throws ConcurrentModificationException If this operation fails because of a concurrent modification (only if
         *                                         the operation is applied on a {@link Collection} or {@link Map}).
         */
        Result apply(Param someParam) throws ConcurrentModificationException;
    }

    /**
     * Interface wrapping a {@link BiConsumer} functional method parameter.
     *
     * @param <K> The first value to be used by the consumer.
     * @param <V> The second value to be used by the consumer.
     */
    public interface BiConsumer<K, V> {
        /**
         * All-purpose utility method used as a function reference.
         *
         * @param first  First value to be used by the operation.
         * @param second Second value to be used by the operation.
         * @throws ConcurrentModificationException If this operation fails because of a concurrent modification (only if
         *                                         the operation is applied on a {@link Collection} or {@link Map}).
         */
        public void accept(K first, V second) throws ConcurrentModificationException;
    }

    /**
     * Interface wrapping a {@link Consumer} functional method parameter.
     *
     * @param <T> The value to be used by the consumer.
     */
    public interface Consumer<T> {
        /**
         * All-purpose utility method used as a function reference.
         *
         * @param object First value to be used by the operation.
         * @throws ConcurrentModificationException If this operation fails because of a concurrent modification (only if
         *                                         the operation is applied on a {@link Collection} or {@link Map}).
         */
        void accept(T object) throws ConcurrentModificationException;
    }

    /**
     * Interface wrapping a {@link Predicate} functional method parameter.
     *
     * @param <T> The value to be tested.
     */
    public interface Predicate<T> {
        /**
         * All-purpose utility method used as a function reference.
         *
         * @param object Value to be tested by the predicate.
         * @throws ConcurrentModificationException If this operation fails because of a concurrent modification (only if
         *                                         the operation is applied on a {@link Collection} or {@link Map}).
         */
        boolean test(T object) throws ConcurrentModificationException;
    }

    public interface Filter<T> {
        boolean matches(@Nullable T item);
    }

    /**
     * Interface wrapping a {@link Factory} functional method parameter.
     *
     * @param <T> The value generated by the factory method.
     */
    public interface Factory<T> {
        /**
         * All-purpose utility method used as a function reference.
         *
         * @throws ConcurrentModificationException If this operation fails because of a concurrent modification (only if
         *                                         the operation is applied on a {@link Collection} or {@link Map}).
         */
        T create() throws ConcurrentModificationException;
    }

    public interface EqualityCheck<T> {
        /**
         * All-purpose utility method used as a function reference.
         *
         * @throws ConcurrentModificationException If this operation fails because of a concurrent modification (only if
         *                                         the operation is applied on a {@link Collection} or {@link Map}).
         */
        boolean areEqual(T first, T second) throws ConcurrentModificationException;
    }

    private interface ConditionalAction {
        /**
         * Executes this action and calls out if it has finished OK.
         *
         * @return {@code true} if the action executed successfully without any issues, {@code false} otherwise.
         * @throws ConcurrentModificationException If this operation fails because of a concurrent modification (only if
         *                                         the operation is applied on a {@link Collection} or {@link Map}).
         */
        boolean run() throws ConcurrentModificationException;
    }

    private interface Action {
        /**
         * Executes this action.
         *
         * @throws ConcurrentModificationException If this operation fails because of a concurrent modification (only if
         *                                         the operation is applied on a {@link Collection} or {@link Map}).
         */
        void run() throws ConcurrentModificationException;
    }

    private static class Box<U> {
        private U value;
    }
}

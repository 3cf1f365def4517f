/*
 * Wraps a SharedPreferences in an in-memory map of its values and answers every getter from that
 * map under a per-instance ReentrantLock. Static maps keyed by the raw preferences link each one
 * to its wrapper and name, so onBundleChanged can find a wrapper by name and queue a reload on a
 * shared executor. A reload reopens the raw preferences while holding a per-name in-process lock
 * and, if the lock file exists, an exclusive FileLock on it. It then merges the disk values into
 * the map and notifies key and name listeners of each difference. Per-name integer flag maps
 * decide which disk values a reload takes, and buildBundle turns them into a Bundle.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.util2.CollectionUtils;
import app.util2.Logger;
import app.util2.LockedAction;
import app.util2.NamedThreadFactory;
import app.util.Pair2;
import app.util2.TrackingScheduledExecutor;

/**
 * A {@link SharedPreferences} wrapper that keeps the values in memory and guards access with a
 * {@link Lock}. When the underlying preferences are (re)opened, an in-process {@link Lock} and a
 * {@link FileLock} on a lock file in the "locksdir" directory are held.
 * <p>
 * Reloads are triggered by {@link #onBundleChanged(Context, String, Bundle)} when sync is enabled
 * for the wrapper; listeners are notified of changed keys by key or by preferences name.
 */
public class LockedSharedPreferences implements SharedPreferences {
    /**
     * Raw preferences behind this wrapper; reloadPrefs and scheduleUnwrap replace it under the
     * lock, so it can change after construction.
     */
    public SharedPreferences delegate;
    public final String name;
    /**
     * Held by every getter, by reloads and by unwrapping; edit() reads and sets cachedEditor
     * without it.
     */
    public final Lock lock = new ReentrantLock();

    /**
     * scheduleReload queues work only while this is true; wrap can switch it on later, and nothing
     * shown switches it off.
     */
    public volatile boolean syncEnabled;
    /**
     * Filled from delegate.getAll() in the constructor, then replaced or updated in place by
     * reloadPrefs.
     */
    public Map<String, Object> values;
    /**
     * wrap returns preferences with these names without a wrapper.
     */
    private static final String[] excludedNames = { "multidex.version" };
    /**
     * Single shared instance that buildBundle returns while enabled is false.
     */
    private static final Bundle emptyBundle = new Bundle();
    /**
     * Maps raw preferences to their name; onBundleChanged looks an entry up by value.
     */
    private static final Map<SharedPreferences, String> prefNames =
        Collections.synchronizedMap(new HashMap<>());
    /**
     * At most one wrapper per raw preferences object; wrap reuses an existing entry instead of
     * building a new wrapper.
     */
    private static final Map<SharedPreferences, LockedSharedPreferences> wrappers =
        Collections.synchronizedMap(new HashMap<>());
    /**
     * One ReentrantLock per preferences name, made on first use by getFileLock, so runWithFileLock
     * calls for a name take turns within the process.
     */
    private static final Map<String, Lock> fileLocks =
        Collections.synchronizedMap(new HashMap<>());
    /**
     * Listeners keyed by preference key; they run for that key under any preferences name.
     */
    private static final Map<String, Set<CollectionUtils.Consumer<PrefsChange>>> keyListeners =
        Collections.synchronizedMap(new HashMap<>());
    /**
     * Listeners keyed by preferences name, added through addListener.
     */
    private static final Map<String, Set<CollectionUtils.Consumer<PrefsChange>>> nameListeners =
        Collections.synchronizedMap(new HashMap<>());
    /**
     * Maps name to key to flag: addPendingFlag stores 2, incoming bundles store their own codes,
     * and applyChange acts on 0 and 1.
     */
    private static final Map<String, Map<String, Integer>> pendingFlags =
        Collections.synchronizedMap(new HashMap<>(0));
    /**
     * Entries here override pending ones for the same key in buildBundle, which then empties the
     * map.
     */
    private static final Map<String, Map<String, Integer>> committedFlags =
        Collections.synchronizedMap(new HashMap<>(0));
    /**
     * Runs createLockFile, refreshes and reloads on up to five named threads.
     */
    private static final ScheduledExecutorService executor =
        new TrackingScheduledExecutor(
            5, new NamedThreadFactory("SharedPrefsWrapper"));
    private static final ScheduledExecutorService lockReleaseExecutor =
        new TrackingScheduledExecutor(
            5, new NamedThreadFactory("SharedPrefsWrapper-lockrelease"));
    /**
     * Lets initLocksDir run its body only once per process.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * While false, each dispatched change carries a Throwable holding the stack at which it was
     * detected.
     */
    private static final AtomicBoolean traceDisabled = new AtomicBoolean(false);
    /**
     * While false, buildBundle and getPendingFlags report no flags at all.
     */
    private static final AtomicBoolean enabled = new AtomicBoolean(true);
    /**
     * createLockFile and getLocksDir synchronize on this.
     */
    private static final Object dirLock = new Object();

    /**
     * Cached by getDefault after the first call with a non-null context.
     */
    private static SharedPreferences defaultPrefs;
    /**
     * Name of this wrapper's lock file, name plus ".exlock", created inside the locks directory.
     */
    public final String lockFileName;

    public volatile boolean lockFileExists = false;
    /**
     * Built once by edit() and reused; scheduleUnwrap clears it because it belongs to the previous
     * delegate.
     */
    public LockedEditor cachedEditor;

    /**
     * Finds the raw preferences registered under name, then their wrapper, and returns quietly if
     * either is missing.
     */
    static void onBundleChanged(Context context, String name, Bundle values) {
        SharedPreferences sp = CollectionUtils.findKeyByValue(prefNames, name);
        if (sp == null) return;

        LockedSharedPreferences sprefs = wrappers.get(sp);
        if (sprefs == null) return;

        Map<String, Integer> entries;
        // A null or empty bundle still leads to a reload, with an empty flag map.
        if (values == null || values.size() == 0)
            entries = Collections.emptyMap();
        else {
            entries = new HashMap<>(values.size());
            // Bundle {"theme": 1} becomes {"theme": 1}; a key whose value is not an int is read as
            // 0 through the getInt default.
            for (String key : values.keySet())
                entries.put(key, values.getInt(key, 0));
        }

        sprefs.scheduleReload(context, entries);
    }

    /**
     * Marks one key with flag 2, creating the name's map on first use.
     */
    public static void addPendingFlag(String name, String key) {
        CollectionUtils.getOrCompute(pendingFlags, name, LockedSharedPreferences::newMap)
            .put(key, 2);
    }

    /**
     * Copies incoming flag codes as they are, overwriting the codes stored for the same keys.
     */
    private static void addPendingFlags(Map<String, Integer> entries, String name) {
        CollectionUtils.getOrCompute(pendingFlags, name, LockedSharedPreferences::newPendingMap)
            .putAll(entries);
    }

    /**
     * Creates an empty map for an unknown name before removing, so later lookups find a map for
     * it.
     */
    public static void removePendingFlag(String name, String key) {
        CollectionUtils.getOrCompute(pendingFlags, name, LockedSharedPreferences::newFlagMap)
            .remove(key);
    }

    /**
     * A null listener is ignored; the set keeps a listener only once per name.
     */
    public static void addListener(String name, CollectionUtils.Consumer<PrefsChange> listener) {
        if (listener != null)
            CollectionUtils.getOrCompute(nameListeners, name, HashSet::new).add(listener);
    }

    /**
     * Merges the name's pending and committed flags into a Bundle of ints and consumes the
     * committed ones.
     */
    static Bundle buildBundle(String name) {
        if (!enabled.get())
            return emptyBundle;

        // Works on a copy so the stored pending map is not changed by the merge below.
        Map<String, Integer> pending =
            new HashMap<>(getPendingFlags(name));
        Map<String, Integer> committed =
            CollectionUtils.orDefault(committedFlags.get(name), Collections.emptyMap());

        // Committed codes win, for example pending {a: 2, b: 2} and committed {b: 1} give {a: 2,
        // b: 1}, and committed is then emptied.
        CollectionUtils.forEachEntrySafe(committed, (key, code) -> putInMap(pending, key, code));
        committed.clear();

        Bundle bundle = new Bundle();
        CollectionUtils.forEachEntrySafe(pending, (key, code) ->
            putInBundle(bundle, key, code));

        return bundle;
    }

    /**
     * Callers that modify the result copy it first, as buildBundle and reloadPrefs do.
     */
    static Map<String, Integer> getPendingFlags(String name) {
        return !enabled.get() ? Collections.emptyMap() :
            CollectionUtils.orDefault(pendingFlags.get(name), Collections.emptyMap());
    }

    /**
     * Returns at once on the main thread; the constructor and refreshAsync call it from the
     * executor instead.
     */
    void createLockFile() {
        if (!isOffMainThread())
            return;

        // Retries every two seconds until initLocksDir has set the locks directory.
        if (getLocksDir() == null) {
            getExecutor().schedule(this::createLockFile, 2, TimeUnit.SECONDS);
            return;
        }

        synchronized (dirLock) {
            if (name != null) {
                File file = new File(getLocksDir(), lockFileName);
                try {
                    // True if the file was already there or has just been created; an IOException
                    // is logged and leaves the flag as it was.
                    lockFileExists = file.exists() || file.createNewFile();
                } catch (IOException e) {
                    Logger.log("SharedPrefsWrapper", "Error while creating file.", e);
                }
            }
        }
    }

    /**
     * Preferences named in {@code excludedNames} are returned unwrapped.
     */
    public static SharedPreferences wrap(Context context, String name, SharedPreferences sharedPreferences, boolean synced) {
        // If the excluded preferences arrive already wrapped, nested wrappers are unwrapped and
        // the raw delegate is returned.
        for (String excludedName : excludedNames)
            if (excludedName.equals(name))
                return sharedPreferences instanceof LockedSharedPreferences ?
                    ((LockedSharedPreferences) sharedPreferences).flushAndGetDelegate() : sharedPreferences;

        LockedSharedPreferences sprefs = wrappers.get(sharedPreferences);
        // The constructor registers the new wrapper in wrappers, so the next call for the same raw
        // object reuses it.
        if (sprefs == null)
            return new LockedSharedPreferences(name, sharedPreferences, synced);

        // Switching sync on also creates the lock file and runs a full reload in the background.
        if (synced && !sprefs.syncEnabled) {
            sprefs.syncEnabled = true;
            sprefs.refreshAsync(context);
        }

        return sprefs;
    }

    public static SharedPreferences open(Context context) {
        Checks.checkContext(context);
        // Sets up the locks directory first, so the lock file path used by runWithFileLock can
        // exist.
        initLocksDir(context);
        // For package "a.b" this gives "a.b_preferences", the name isPrefsName checks for.
        String name = context.getPackageName() + "_preferences";
        Context base = CollectionUtils.unwrapBaseContext(context);
        return openLocked(context, name, () -> base.getSharedPreferences(name, Context.MODE_MULTI_PROCESS));
    }

    /**
     * Returns the platform default preferences without a wrapper; a null context yields a new
     * InMemoryPrefs each call, which is not cached.
     */
    public static SharedPreferences getDefault(Context context) {
        if (defaultPrefs != null)
            return defaultPrefs;

        if (context == null)
            return new InMemoryPrefs();

        return defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences openLocked(Context context, String name, CollectionUtils.Factory<SharedPreferences> factory) {
        Checks.checkContext(context);
        // The factory runs while the name's locks are held, and the resulting wrapper always has
        // sync enabled.
        return runWithFileLock(context, name, () -> wrap(context, name, factory.create(), true));
    }

    // ============================
    // Process-safe helpers
    // ============================

    private <V> V runLocked(LockedAction<V> action) {
        // Blocks until the lock is free; the finally releases it even if the action throws.
        lock.lock();
        try {
            return action.call();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Takes the name's in-process lock, then an exclusive FileLock on its lock file, and runs the
     * action. On each failure the action still runs, without the locks.
     */
    private static <T> T runWithFileLock(Context context, String name, CollectionUtils.Factory<T> action) {
        // No locking on the main thread
        if (CollectionUtils.isMainThread())
            return action.create();

        Lock lock = getFileLock(name);

        try {
            // Waits at most five seconds for the other threads of this process that use the same
            // name.
            if (!lock.tryLock(5, TimeUnit.SECONDS)) {
                // If we can't get the lock within timeout, proceed without file lock
                return action.create();
            }
        } catch (InterruptedException e) {
            // If interrupted, proceed without the lock
            if (CollectionUtils.isDebuggable())
                Log.e("SharedPrefsWrapper", "Failed to acquire write lock for preferences " + name + ".");

            return action.create();
        }

        // Fixed path under the files directory, which is where initLocksDir and createLockFile put
        // the file.
        File lockFile = new File(context.getFilesDir(), "locksdir/" + name + ".exlock");
        // Without the file there is no cross-process lock, so the in-process lock is released
        // before the action runs.
        if (!lockFile.exists()) {
            lock.unlock();
            return action.create();
        }

        FileLock fileLock = null;
        try (RandomAccessFile rwd = new RandomAccessFile(lockFile, "rw");
             FileChannel channel = rwd.getChannel()) {
            // Blocks until no other process holds a lock on the file.
            fileLock = channel.lock();
            return action.create();

        } catch (Exception ex) {
            // If we couldn't lock the file, release our locks and proceed without them
            if (CollectionUtils.isDebuggable())
                Log.e("SharedPrefsWrapper", "Failed to lock file: " + lockFile.getName(),
                    CollectionUtils.checkDebuggable(context) ? ex : null);
        } finally {
            // Always release the lock in finally block
            if (fileLock != null) {
                try {
                    fileLock.release();
                } catch (Throwable ignored) {}
            }
            // Release the lock when done
            lock.unlock();
        }

        // Reached only after opening or locking the file threw; both locks have been released by
        // then.
        return action.create();
    }

    private void tryRunLocked(Runnable r) {
        // Waits up to five seconds; if the lock is still busy, r is skipped without notice, and
        // any exception or interruption is swallowed.
        try {
            if (lock.tryLock(5, TimeUnit.SECONDS)) {
                try {
                    r.run();
                } finally {
                    lock.unlock();
                }
            }
        } catch (Exception ignored) {}
    }

    // Runs under the lock if it is free right now, otherwise runs without it
    private void runLockedOrDirect(Runnable r) {
        // Exceptions thrown by r are swallowed in both branches.
        try {
            if (lock.tryLock()) {
                try {
                    r.run();
                } finally {
                    lock.unlock();
                }
            } else {
                r.run();
            }
        } catch (Exception ignored) {}
    }

    void refreshAsync(Context context) {
        // Runs on the executor so that createLockFile passes its off-main-thread check.
        getExecutor().execute(() -> refreshLockFile(context));
    }

    @Override
    public Map<String, ?> getAll() {
        // Returns the wrapper's own map object rather than a copy.
        return runLocked(this::snapshot);
    }

    /**
     * These getters read only the in-memory map, so changes made on disk by other processes show
     * up only after a reload.
     */
    @Override
    @Nullable
    public String getString(String key, @Nullable String defValue) {
        return runLocked(() -> readString(key, defValue));
    }

    @Override
    @Nullable
    public Set<String> getStringSet(String key, @Nullable Set<String> defValues) {
        return runLocked(() -> readStringSet(key, defValues));
    }

    @Override
    public int getInt(String key, int defValue) {
        return runLocked(() -> readInt(key, defValue));
    }

    @Override
    public long getLong(String key, long defValue) {
        return runLocked(() -> readLong(key, defValue));
    }

    @Override
    public float getFloat(String key, float defValue) {
        return runLocked(() -> readFloat(key, defValue));
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return runLocked(() -> readBoolean(key, defValue));
    }

    @Override
    public boolean contains(String key) {
        return runLocked(() -> hasKey(key));
    }

    /**
     * Unwraps nested wrappers if the lock comes free within five seconds, then returns whatever
     * delegate is current.
     */
    private SharedPreferences flushAndGetDelegate() {
        tryRunLocked(this::scheduleUnwrap);
        return delegate;
    }

    @Override
    public SharedPreferences.Editor edit() {
        // The editor is made from the delegate current at the first call and reused after that.
        if (cachedEditor == null)
            cachedEditor = new LockedEditor(this, name, flushAndGetDelegate().edit());

        return cachedEditor;
    }

    @Override
    protected void finalize() throws Throwable {
        // Removes the registry entries for the delegate and does not wait if the lock is busy.
        runLockedOrDirect(this::unregister);
        super.finalize();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Registration goes to the delegate, so these callbacks report its writes, not changes
        // found by in-memory reloads.
        flushAndGetDelegate().registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        flushAndGetDelegate().unregisterOnSharedPreferenceChangeListener(listener);
    }

    // Listener helpers
    static void dispatchChange(Set<CollectionUtils.Consumer<PrefsChange>> listeners, String name, String key, Object value) {
        // A null set means no listeners, and nothing is built.
        if (listeners != null) {
            Throwable trace = traceDisabled.get() ? null : new Throwable();
            String message = "Detected key: " + key + ", value: " + value;
            // The same PrefsChange object goes to each listener in the set.
            PrefsChange change = new PrefsChange(name, key, value, trace);
            CollectionUtils.forEachSafe(listeners, c -> dispatch(change, c));
        }
    }

    static void notifyListeners(String name, String key, Object value) {
        // Key listeners run before name listeners, so a listener in both sets is called twice.
        dispatchChange(keyListeners.get(key), name, key, value);
        dispatchChange(nameListeners.get(name), name, key, value);
    }

    public static void initLocksDir(Context context) {
        Checks.checkContext(context);
        // Only the first call's context counts; later calls return at once.
        if (initialized.getAndSet(true))
            return;

        locksDir = context.getFilesDir();
        File file = new File(locksDir, "locksdir");
        // Falls back to the files directory itself if "locksdir" can neither be found nor created.
        if (file.exists() || file.mkdirs())
            locksDir = file;
    }

    private void diffAndNotify(Map<String, Object> before, Map<String, Object> after) {
        // For before {a: 1, b: 2} and after {a: 1, b: 3}, only b is reported, with 3; a key
        // missing from after is reported with null.
        CollectionUtils.forEachEntrySafe(before, (k, oldV) -> notifyIfChanged(after, k, oldV));

        Pair2<List<String>, List<String>> diff = CollectionUtils.diffLists(before.keySet(), after.keySet());

        // The first list from diffLists is reported with null values and the second with their
        // values from after.
        CollectionUtils.forEachSafe(diff.first(), this::notifyRemoved);
        CollectionUtils.forEachSafe(diff.second(), k -> notifyUpdated(after, k));
    }

    private void refreshLockFile(Context context) {
        // Creates the lock file before reloading, so the reload's runWithFileLock can take the
        // FileLock.
        createLockFile();
        scheduleReload(context, Collections.emptyMap());
    }

    private void scheduleUnwrap() {
        // Follows delegate through nested wrappers until it reaches a non-wrapper; skipped if the
        // lock stays busy for five seconds.
        tryRunLocked(() -> {
            while (delegate instanceof LockedSharedPreferences) {
                delegate = ((LockedSharedPreferences) delegate).delegate;
                cachedEditor = null;
            }
        });
    }

    private void unregister() {
        // Drops both registry entries, so onBundleChanged and wrap no longer find this wrapper.
        wrappers.remove(delegate);
        prefNames.remove(delegate);
    }

    private void scheduleReload(Context context, Map<String, Integer> entries) {
        if (syncEnabled)
            getExecutor().execute(() -> reloadAsync(context, entries));
    }

    /**
     * Equality treats null as a value, and a key absent from after counts as null.
     */
    private void notifyIfChanged(Map<String, Object> after, String k, Object oldV) {
        Object newV = after.get(k);
        if (!CollectionUtils.equalsNullable(oldV, newV))
            notifyListeners(name, k, newV);
    }

    private void reloadAsync(Context context, Map<String, Integer> changes) {
        Context base = CollectionUtils.unwrapBaseContext(context);
        // A null base context means no reload; a lock that stays busy past five seconds also drops
        // it.
        if (base != null)
            tryRunLocked(() -> reloadPrefs(changes, context, base));
    }

    private void reloadPrefs(Map<String, Integer> changes, Context context, Context base) {
        // The copy is taken before the incoming flags are merged, so applyChange can compare
        // against the flags held before this bundle.
        Map<String, Integer> pending = new HashMap<>(getPendingFlags(name));
        if (changes.size() > 0)
            addPendingFlags(changes, name);

        // Reopens the raw preferences under the file locks; MODE_MULTI_PROCESS lets the platform
        // re-read a file that another process changed.
        delegate = runWithFileLock(context, name, () -> openRaw(base));
        Map<String, Object> before = new HashMap<>(values);

        Map<String, ?> disk = delegate.getAll();

        // When pendingFlags has an entry for any name, disk values are merged key by key and keys
        // missing on disk stay in values; otherwise values becomes a full copy of disk.
        if (pendingFlags.size() > 0)
            CollectionUtils.forEachEntrySafe(disk, (key, v) -> applyChange(pending, key, v));
        else
            values = new HashMap<>(disk);

        diffAndNotify(before, values);
    }

    /**
     * Flag 0 takes the disk value. Flag 1 takes it too, then clears the flag if the pre-bundle
     * copy had none, or resets it to 2. Any other flag keeps the in-memory value.
     */
    private void applyChange(Map<String, Integer> pending, String key, Object value) {
        int flag = getPendingFlag(name, key);
        if (flag == 0)
            values.put(key, value);
        else if (flag == 1) {
            values.put(key, value);
            // Example: the copy holds x: 2 and the bundle brought x: 1, so x takes the disk value
            // and its flag goes back to 2.
            if (CollectionUtils.getOrDefault(pending, key, 0) == 0)
                removePendingFlag(name, key);
            else addPendingFlag(name, key);
        }
    }

    private static void putInMap(Map<String, Integer> pending, String key, Integer code) {
        pending.put(key, code);
    }

    private static void putInBundle(Bundle bundle, String key, Integer code) {
        bundle.putInt(key, code);
    }

    /**
     * Returns 0 both when the name has no flag map and when the key has no flag.
     */
    private static int getPendingFlag(String name, String key) {
        if (!pendingFlags.containsKey(name))
            return 0;

        Map<String, Integer> map = CollectionUtils.getOrCompute(pendingFlags, name, LockedSharedPreferences::newFlagMap);
        return CollectionUtils.orDefault(map.get(key), 0);
    }

    private void notifyUpdated(Map<String, Object> after, String k) {
        notifyListeners(name, k, after.get(k));
    }

    private void notifyRemoved(String k) {
        notifyListeners(name, k, null);
    }

    private static void dispatch(PrefsChange prefsChange, CollectionUtils.Consumer<PrefsChange> c) {
        c.accept(prefsChange);
    }

    /**
     * This and the two factories below each return a new empty HashMap, which getOrCompute stores
     * for a name seen for the first time.
     */
    private static Map newPendingMap() {
        return new HashMap<>(0);
    }

    private static Map newFlagMap() {
        return new HashMap<>(0);
    }

    private static Map newMap() {
        return new HashMap<>(0);
    }

    /**
     * MODE_MULTI_PROCESS asks the platform to reload the file if it changed on disk.
     */
    private SharedPreferences openRaw(Context context) {
        return context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    private String readString(String key, String defValue) {
        // As with the platform getters, a stored value of another type makes the cast throw
        // ClassCastException.
        String v = (String) values.get(key);
        return v != null ? v : defValue;
    }

    private Set readStringSet(String key, Set defValues) {
        Set v = (Set) values.get(key);
        return v != null ? v : defValues;
    }

    private Integer readInt(String key, int def) {
        // The boxed result is unboxed again in getInt; the same holds for the long, float and
        // boolean readers below.
        Integer v = (Integer) values.get(key);
        return v != null ? v : def;
    }

    private Long readLong(String key, long def) {
        Long v = (Long) values.get(key);
        return v != null ? v : def;
    }

    private Float readFloat(String key, float def) {
        Float v = (Float) values.get(key);
        return v != null ? v : def;
    }

    private Boolean readBoolean(String key, boolean def) {
        Boolean v = (Boolean) values.get(key);
        return v != null ? v : def;
    }

    private Boolean hasKey(String key) {
        return values.containsKey(key);
    }

    private Map snapshot() {
        // Hands out the map itself, which reloadPrefs may later replace or change in place.
        return values;
    }

    static ScheduledExecutorService getLockReleaseExecutor() {
        // Returns the same instance on every call.
        synchronized (lockReleaseExecutor) {
            return lockReleaseExecutor;
        }
    }

    private static void execute(Runnable r) {
        executor.execute(r);
    }

    static Lock getFileLock(String name) {
        // Every call with the same name returns the same lock, so wrappers and openLocked calls
        // for that name share it.
        return CollectionUtils.getOrCompute(fileLocks, name, ReentrantLock::new);
    }

    private LockedSharedPreferences(String name, SharedPreferences delegate,
                                    boolean synced) {
        this.delegate = delegate;
        // If delegate is itself a wrapper, this copies that wrapper's in-memory values.
        values = new HashMap<>(delegate.getAll());
        this.name = name;
        lockFileName = name + ".exlock";
        syncEnabled = synced;
        wrappers.put(delegate, this);
        prefNames.put(delegate, name);
        // Lock file creation is queued on the executor, where the main-thread check in
        // createLockFile passes.
        execute(this::createLockFile);
        // Runs last, after registration, so the map entries stay keyed by the delegate as it was
        // passed in.
        scheduleUnwrap();
    }

    /**
     * Null until initLocksDir runs, which makes createLockFile keep retrying.
     */
    private static File locksDir;
    public static ScheduledExecutorService getExecutor() {
        synchronized (executor) {
            return executor;
        }
    }

    public static File getLocksDir() {
        synchronized (dirLock) {
            return locksDir;
        }
    }

    public static boolean isPrefsName(String key, String name) {
        // True only when name is key plus "_preferences", for example key "a.b" and name
        // "a.b_preferences".
        return (key + "_preferences").equals(name);
    }

    public static boolean isOffMainThread() {
        // A thread without a looper gets null here and counts as off the main thread.
        return Looper.myLooper() != Looper.getMainLooper();
    }
}

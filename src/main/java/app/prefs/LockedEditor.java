/*
 * Wraps a SharedPreferences.Editor so that each edit goes both to the wrapped editor and to
 * pendingChanges. apply or commit first copy those changes into the owner's in-memory values map,
 * notifying listeners per key, before anything is written to disk. The disk write runs off the
 * main thread and holds both a per-name Lock from LockedSharedPreferences and an exclusive
 * FileLock on the owner's lock file, so it does not overlap other writers that take the same
 * locks. After a successful write with sync enabled, ArgumentChecks is asked to notify the other
 * processes. apply does the cache step at once and runs commit on the shared executor.
 */
package app.prefs;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import app.util2.CollectionUtils;
import app.util2.LockedAction;
import app.util2.Logger;
import app.util2.ResultCallback2;

public class LockedEditor implements SharedPreferences.Editor {
    private final SharedPreferences.Editor delegate;
    private final LockedSharedPreferences owner;
    private final String prefName;

    /**
     * Guards pendingChanges and clearRequested; every edit method holds it, and so does the cache
     * step of apply and commit.
     */
    private final Object memoryLock = new Object();
    /**
     * Serializes the locked disk writes of this editor object; it is taken inside the
     * LockedAction, before the per-name Lock.
     */
    private final Object fileLock = new Object();
    /**
     * Maps each key to its new value since the last apply or commit. A null value or the editor
     * itself stands for removal, which cacheValue turns into a cache removal and a null
     * notification.
     */
    private final Map<String, Object> pendingChanges = new HashMap<>();

    /**
     * When set, apply and commit empty the whole cache before caching pendingChanges.
     */
    private boolean clearRequested = false;
    /**
     * True from the start of applyWithCallback until its background commit finishes, whether or
     * not that commit succeeded.
     */
    private volatile boolean applyInProgress = false;
    /**
     * Watchdog that interrupts the thread blocked in channel.lock; it is replaced on each attempt
     * and is null when none is pending.
     */
    private Future<?> lockReleaseFuture;

    public LockedEditor(
            LockedSharedPreferences owner,
            String prefName,
            SharedPreferences.Editor delegate
    ) {
        this.delegate = delegate;
        this.owner = owner;
        this.prefName = prefName;
    }

    @Override
    public LockedEditor putStringSet(String key, @Nullable Set<String> values) {
        synchronized (memoryLock) {
            delegate.putStringSet(key, values);
            pendingChanges.put(key, values);
            return this;
        }
    }

    @Override
    public LockedEditor remove(String key) {
        synchronized (memoryLock) {
            delegate.remove(key);
            // the editor itself marks a removed key
            pendingChanges.put(key, this);
            return this;
        }
    }

    @Override
    public void apply() {
        applyWithCallback(null);
    }

    /**
     * The cache and listeners are updated before this method returns; the disk write and the
     * callback happen later on the executor, and callback may be null.
     */
    public void applyWithCallback(ResultCallback2<Boolean> callback) {
        synchronized (this.memoryLock) {
            this.applyInProgress = true;

            // Clearing comes before the pending changes, whatever order the calls were made in.
            // With a cache of {a=0, b=2}, clear().putInt("a", 1) notifies a and b with null, then
            // a with 1, leaving {a=1}.
            if (clearRequested) {
                final Set<String> removedKeys = new HashSet<>(owner.values.keySet());
                owner.values.clear();

                CollectionUtils.forEachSafe(removedKeys, this::propagateRemovedKey);
                clearRequested = false;
                CollectionUtils.forEachEntrySafe(pendingChanges, this::cacheValueAsync);
            } else {
                CollectionUtils.forEachEntrySafe(pendingChanges, this::cacheValueAsync);
            }

            // Emptying the map here means the later commit() finds nothing left to cache and only
            // writes the wrapped editor.
            pendingChanges.clear();

            LockedSharedPreferences.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final boolean result = commit();
                        if (callback != null) callback.onSuccess(result);
                    } catch (Exception e) {
                        if (callback != null) callback.onFailure("Failed to write data to preferences " + prefName, e);
                    }

                    // Reset even after a failure, because the catch does not rethrow.
                    applyInProgress = false;
                }
            });
        }
    }

    @Override
    public boolean commit() {
        return commitInternal(false);
    }

    /**
     * useBroadcastNow chooses an immediate cross-process notice over the debounced one; commit()
     * always passes false.
     */
    private boolean commitInternal(boolean useBroadcastNow) {
        synchronized (memoryLock) {
            if (clearRequested) {
                final Set<String> removedKeys = new HashSet<>(owner.values.keySet());
                owner.values.clear();

                CollectionUtils.forEachSafe(removedKeys, this::propagateClearedKey);

                clearRequested = false;
                CollectionUtils.forEachEntrySafe(pendingChanges, this::cacheValue);
            }
            else {
                CollectionUtils.forEachEntrySafe(pendingChanges, this::cacheValue);
            }

            pendingChanges.clear();
        }

        // By this point the cache and listeners already reflect the edit; when isOffMainThread is
        // false, only the disk write is skipped and false is returned.
        if (!LockedSharedPreferences.isOffMainThread()) {
            Logger.logDebug("SharedPrefsWrapper", "commit called on main thread in the wrapper, returning...");
            return false;
        }

        final LockedAction<Boolean> action = new LockedAction<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (fileLock) {
                    // True only if the locks were taken and the wrapped editor's commit then
                    // succeeded; written stays false when writeData never runs.
                    return commitWithFileLock(() -> notifyAfterWrite(useBroadcastNow)) && written;
                }
            }

            private boolean written;

            private void notifyAfterWrite(boolean useBroadcastNow) {
                written = commitAndNotify(LockedEditor.this.delegate, useBroadcastNow);
            }
        };

        if (!applyInProgress && !LockedSharedPreferences.isOffMainThread()) {
            LockedSharedPreferences.getExecutor().submit(action);
            return true;
        }

        return action.call();
    }

    private boolean commitAndNotify(
            SharedPreferences.Editor delegate,
            boolean useBroadcastNow
    ) {
        // The wrapped editor holds every put, remove and clear since its last commit, so this
        // writes the whole batch.
        final boolean result = delegate.commit();
        if (result && owner.syncEnabled) {
            final ArgumentChecks argumentChecks = ArgumentChecks.getInstance();
            if (useBroadcastNow) {
                argumentChecks.sendBroadcastNow(owner.name);
            } else {
                argumentChecks.scheduleBroadcast(owner);
            }
        }

        return result;
    }

    @Override
    public LockedEditor clear() {
        synchronized (memoryLock) {
            delegate.clear();
            // The wrapped editor records the clear now; the cache is emptied only at the next
            // apply or commit.
            this.clearRequested = true;
            return this;
        }
    }

    @Override
    public LockedEditor putBoolean(String key, boolean value) {
        synchronized (memoryLock) {
            delegate.putBoolean(key, value);
            pendingChanges.put(key, value);
            return this;
        }
    }

    @Override
    public LockedEditor putFloat(String key, float value) {
        synchronized (memoryLock) {
            delegate.putFloat(key, value);
            pendingChanges.put(key, value);
            return this;
        }
    }

    @Override
    public LockedEditor putInt(String key, int value) {
        synchronized (memoryLock) {
            delegate.putInt(key, value);
            pendingChanges.put(key, value);
            return this;
        }
    }

    @Override
    public LockedEditor putLong(String key, long value) {
        synchronized (memoryLock) {
            delegate.putLong(key, value);
            pendingChanges.put(key, value);
            return this;
        }
    }

    @Override
    public LockedEditor putString(String key, @Nullable String value) {
        synchronized (memoryLock) {
            delegate.putString(key, value);
            pendingChanges.put(key, value);
            return this;
        }
    }

    /**
     * Returns true only after writeData has run under both locks. It returns false when
     * isOffMainThread is false, when the per-name Lock is not free within 5 s, when no lock file
     * can be made, or when the 15 s of attempts run out or are interrupted.
     */
    private boolean commitWithFileLock(Runnable writeData) {
        if (!LockedSharedPreferences.isOffMainThread()) return false;

        Lock lock = LockedSharedPreferences.getFileLock(this.prefName);
        try {
            if (lock.tryLock(5, TimeUnit.SECONDS)) {
                try {
                    if (!owner.lockFileExists) {
                        owner.createLockFile();
                        if (!owner.lockFileExists) {
                            // Without a lock file nothing is written, and the commit reports failure.
                            return false;
                        }
                    }

                    File file = new File(LockedSharedPreferences.getLocksDir(), owner.lockFileName);

                    // give up after this amount of time (milliseconds)
                    long giveUpLockingIn = SystemClock.elapsedRealtime() + TimeUnit.SECONDS.toMillis(15);

                    // Keep looping until we've either successfully got the lock,
                    // or given up trying
                    FileLock fileLock = null;
                    while (SystemClock.elapsedRealtime() <= giveUpLockingIn) {
                        try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
                             FileChannel channel = randomAccessFile.getChannel()) {
                            // The watchdog interrupts this thread if channel.lock is still blocked
                            // after 15 s, so one holder of the file lock cannot keep the writer
                            // waiting indefinitely. The interrupt makes lock throw and leaves the
                            // interrupt status set, so the next sleep throws at once and the loop
                            // ends with false.
                            scheduleLockRelease(Thread.currentThread());
                            fileLock = channel.lock();
                            cancelLockRelease(true);

                            if (fileLock != null) {
                                Logger.logDebug("SharedPrefsWrapper", "Lock acquired for prefs " + prefName + ", writing to file...");
                                // Returning here still closes the channel and runs the finally, so
                                // the file lock is let go right after writeData.
                                writeData.run();
                                return true;
                            } else {
                                Logger.logDebug("SharedPrefsWrapper", "Lock not acquired for prefs " + prefName + ", somebody else has it.");
                            }
                        } catch (Throwable t) {
                            if (CollectionUtils.isDebuggable()) {
                                Logger.logErrorWithThrowable("SharedPrefsWrapper", "Error while acquiring lock for prefs " + prefName + ".", t);
                            }
                            cancelLockRelease(true);
                        } finally {
                            if (fileLock != null) {
                                try {
                                    fileLock.release();
                                } catch (Throwable ignored) {}
                            }
                        }

                        try {
                            // Pause between failed attempts: when each attempt fails at once, the
                            // 15 s window allows about 150 tries.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            Logger.logError("SharedPrefsWrapper", "thread interrupted for prefs " + this.prefName + ".");
                            break;
                        }
                    }
                } finally {
                    lock.unlock();
                }
                return false;
            }
        } catch (InterruptedException e) {
            if (CollectionUtils.isDebuggable()) {
                Log.e("SharedPrefsWrapper", "Failed to lock object for preferences " + this.prefName, e);
            }
        }
        return false;
    }

    /**
     * Both removal notifiers send a null value, the same signal that cacheValue uses for a removed
     * key.
     */
    private void propagateRemovedKey(String key) {
        LockedSharedPreferences.notifyListeners(prefName, key, null);
    }

    private void propagateClearedKey(String key) {
        LockedSharedPreferences.notifyListeners(prefName, key, null);
    }

    /**
     * Used by the synchronous commit path; cacheValueAsync, which apply uses, has the same body.
     */
    private void cacheValue(String key, Object value) {
        if (value == this || value == null) {
            owner.values.remove(key);
            LockedSharedPreferences.notifyListeners(prefName, key, null);
        } else {
            owner.values.put(key, value);
            LockedSharedPreferences.notifyListeners(prefName, key, value);
        }
    }

    private void cacheValueAsync(String key, Object value) {
        if (value == this || value == null) {
            owner.values.remove(key);
            LockedSharedPreferences.notifyListeners(prefName, key, null);
        } else {
            owner.values.put(key, value);
            LockedSharedPreferences.notifyListeners(prefName, key, value);
        }
    }

    /**
     * Cancels any earlier watchdog first, so that lockReleaseFuture refers only to the newest one.
     */
    private void scheduleLockRelease(final Thread lockThread) {
        cancelLockRelease(true);

        this.lockReleaseFuture = LockedSharedPreferences.getLockReleaseExecutor().schedule(() -> {
            interruptLockThread(lockThread);
        }, 15, TimeUnit.SECONDS);

    }

    private void interruptLockThread(Thread lockThread) {
        Log.w("SharedPrefsWrapper", "scheduleLockReleaseFuture: Executing to interrupt the lock thread. Pref name: " + this.prefName);
        lockThread.interrupt();
        // Clears the field, so the locking thread's own cancel finds nothing left to stop.
        cancelLockRelease(false);
    }

    private void cancelLockRelease(boolean mayInterruptIfRunning) {
        // lockReleaseFuture may be null here, because both the watchdog and the locking thread
        // clear it. Any exception from cancel is swallowed, and the field always ends null.
        try {
            this.lockReleaseFuture.cancel(mayInterruptIfRunning);
        } catch (Exception ignored) {

        } finally {
            this.lockReleaseFuture = null;
        }
    }
}

/*
 * Reports changes in the music stream volume to a callback. start records the current value and
 * reports it once, then registers for changes on the system settings URI and all its descendants.
 * Each change notification re-reads the volume and reports it only if it differs from the last
 * reported value. stop unregisters the observer.
 */
package volume;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

public final class VolumeObserver extends ContentObserver {
    private final Context context;
    private final AudioManager audioManager;
    private final ActivityInterceptor volumeMapper;
    private final GameLibrary callback;

    private float lastVolume;

    public VolumeObserver(Handler handler, Context context, ActivityInterceptor volumeMapper, GameLibrary callback) {
        super(handler);

        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.volumeMapper = volumeMapper;
        this.callback = callback;
    }

    private boolean hasChanged(float newVolume) {
        // Exact float comparison; settings changes unrelated to volume read the same value and are
        // dropped here.
        return newVolume != lastVolume;
    }

    private float readVolume() {
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The raw step and the stream maximum go to volumeMapper, whose float is the value
        // compared and reported.
        return volumeMapper.normalize(current, max);
    }

    private void notifyListener() {
        callback.onVolumeChanged(lastVolume);
    }

    public void start() {
        // Recorded before registering, so the first change notification is compared against this
        // baseline instead of the field's default 0.
        lastVolume = readVolume();
        notifyListener();
        context.getContentResolver().registerContentObserver(
            Settings.System.CONTENT_URI,
            true,
            this);
    }

    public void stop() {
        context.getContentResolver().unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        float newVolume = readVolume();
        if (hasChanged(newVolume)) {
            lastVolume = newVolume;
            notifyListener();
        }
    }
}

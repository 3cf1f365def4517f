/*
 * Checks that VolumeObserver reports the music volume at start and afterwards only when it has
 * changed. The sequence is: start at 0, an onChange with the volume still 0, then the maximum and
 * another onChange, which together give just [0, 1].
 */
package volume;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VolumeObserverTest {
    @Test
    public void reportsTheStartVolumeThenOnlyChanges() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        List<Float> reported = new ArrayList<>();
        VolumeObserver observer = new VolumeObserver(new Handler(Looper.getMainLooper()), context,
                (current, maxVolume) -> current / (float) maxVolume, reported::add);

        observer.start();
        observer.onChange(false);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        observer.onChange(false);
        observer.stop();

        assertEquals(List.of(0f, 1f), reported);
    }
}

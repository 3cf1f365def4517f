/*
 * One-method callback contract that receives each reported volume as a float.
 */
package volume;

/**
 * Receives the volumes VolumeObserver reports.
 */
public interface GameLibrary {
    void onVolumeChanged(float volume);
}

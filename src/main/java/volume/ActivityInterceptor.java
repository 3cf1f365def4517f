/*
 * One-method contract that turns an integer volume and its ceiling into a float.
 */
package volume;

/**
 * Maps a stream volume and its maximum to the value VolumeObserver reports.
 */
public interface ActivityInterceptor {
    float normalize(int current, int max);
}

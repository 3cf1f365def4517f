/*
 * Receives ad visibility changes and reports the current visibility.
 */
package ads;

public interface AdVisibilityListener {
    void onVisibilityChanged(boolean isNowVisible);
    boolean isVisible();
}

/*
 * Three lifecycle notifications a helper delivers to the code that registered it.
 */
package callbacks;

/**
 * Told by a {@link com.syvano.core.LifecycleBoundHelper} when its host starts, when it resumes (once)
 * and when the helper detaches.
 */
public interface HelperCallback {
    void onStart();

    void onResume();

    void onDetach();
}

/*
 * Callback contract for position progress, completion, cancellation and integer error codes.
 */
package app.boost;

public interface ProgressCallback {

    void onProgress(int position);

    void onComplete();

    void onCancel();

    void onError(int error);

}

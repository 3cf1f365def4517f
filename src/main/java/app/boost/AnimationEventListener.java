/*
 * Callbacks the boost activity receives for running, action-done and ready-to-end stages.
 */
package app.boost;

public interface AnimationEventListener {

    void onRunning();

    void onActionDone();

    void onReadyToEnd();

}

/*
 * Describes the billing connection to a task executor: state queries decide whether work can run
 * or must wait, and the remaining calls let the executor queue or withdraw a task or start
 * connecting.
 */
package app.connection;

import java.util.Collection;

import app.util2.ThrowableSource;

/**
 * The billing connection's state as BackgroundTaskExecutor reads it to decide whether a task runs
 * now or waits in a queue, and the calls it makes back to schedule a drain or to connect.
 */
public interface ConnectionManager {
    boolean isInitialized();

    boolean isForeground();

    boolean isSetupFinished();

    boolean isSetupFailed();

    boolean isConnecting();

    boolean isConnected();

    boolean isBillingReady();

    boolean isManagerActive();

    Collection<?> getPendingPurchases();

    Collection<?> getPendingSkuDetails();

    void scheduleTask(ThrowableSource task);

    void removeTask(ThrowableSource task);

    void connectManager();
}

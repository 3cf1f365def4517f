/*
 * One boolean check; LauncherApplication's implementation always answers false.
 */
package prefs;

/**
 * Implemented by the application: while it is active, the analytics components are turned off.
 */
public interface PurchaseTracker {
    boolean isActive();
}

/*
 * Two separate checks, asked independently; granting consent says nothing about whether collection
 * is restricted.
 */
package prefs;

/**
 * Implemented by the application: tells the analytics library whether the user has given consent
 * and whether data collection is restricted.
 */
public interface ConsentProvider {
    boolean isConsentGranted();

    boolean isDataRestricted();
}

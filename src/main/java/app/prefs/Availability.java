/*
 * Reports two separate boolean states, availability and connection, which implementers define.
 */
package app.prefs;

public interface Availability {
    boolean isAvailable();
    boolean isConnected();
}

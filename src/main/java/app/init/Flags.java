/*
 * Defines one shared constant flag, DISABLED, fixed to the boxed value false.
 */
package app.init;

public final class Flags {
    public static final Boolean DISABLED = Boolean.FALSE;
}

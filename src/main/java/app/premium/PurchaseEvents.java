/*
 * Holds a static entry point that takes an acknowledgement listener.
 */
package app.premium;

public final class PurchaseEvents {

    public static void dispatchAcknowledgement(AcknowledgementListener acknowledgementListener) {
    }
}

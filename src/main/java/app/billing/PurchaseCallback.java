/*
 * A PurchaseListener subtype that adds no members and is taken by PurchaseUtils.
 */
package app.billing;

public interface PurchaseCallback extends PurchaseListener {}

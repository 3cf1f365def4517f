/*
 * Final class with no fields or methods, guarded against outside construction by its private
 * constructor.
 */
package com.syvano.webservice;

public final class R$interpolator {
    private R$interpolator() {}
}

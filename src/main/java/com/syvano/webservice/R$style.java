/*
 * Memberless final class that cannot be subclassed or instantiated from outside.
 */
package com.syvano.webservice;

public final class R$style {
    private R$style() {}
}

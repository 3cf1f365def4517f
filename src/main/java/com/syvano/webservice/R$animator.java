/*
 * Holds no fields or methods; the private constructor stops outside code creating instances.
 */
package com.syvano.webservice;

public final class R$animator {
    private R$animator() {}
}

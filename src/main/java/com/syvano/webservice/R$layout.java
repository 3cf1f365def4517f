/*
 * Declares a final class without members, closed to subclassing and external instantiation.
 */
package com.syvano.webservice;

public final class R$layout {
    private R$layout() {}
}

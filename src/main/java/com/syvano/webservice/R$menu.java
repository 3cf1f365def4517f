/*
 * Empty final class; only its own code could call the private constructor.
 */
package com.syvano.webservice;

public final class R$menu {
    private R$menu() {}
}

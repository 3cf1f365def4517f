/*
 * Memberless final class that other code cannot instantiate or extend.
 */
package com.syvano.webservice;

public final class R$integer {
    private R$integer() {}
}

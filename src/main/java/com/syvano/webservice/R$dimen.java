/*
 * Final class without fields or methods, instantiable by no code outside itself.
 */
package com.syvano.webservice;

public final class R$dimen {
    private R$dimen() {}
}

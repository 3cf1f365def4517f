/*
 * Final class with no members, shielded from outside construction by its private constructor.
 */
package com.syvano.webservice;

public final class R$xml {
    private R$xml() {}
}

/*
 * Holds no members, and its private constructor keeps outside code from instantiating it.
 */
package com.syvano.webservice;

public final class R$plurals {
    private R$plurals() {}
}

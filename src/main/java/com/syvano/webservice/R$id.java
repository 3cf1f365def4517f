/*
 * Contains no members; final plus a private constructor rules out subclasses and external
 * instances.
 */
package com.syvano.webservice;

public final class R$id {
    private R$id() {}
}

/*
 * Declares no fields or methods; final with a private constructor, so not extendable or externally
 * instantiable.
 */
package com.syvano.webservice;

public final class R$string {
    private R$string() {}
}

/*
 * Declares no members; being final with a private constructor, it cannot be extended or
 * instantiated externally.
 */
package com.syvano.webservice;

public final class R$bool {
    private R$bool() {}
}

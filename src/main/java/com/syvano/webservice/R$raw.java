/*
 * Final, memberless class whose private constructor prevents construction from other classes.
 */
package com.syvano.webservice;

public final class R$raw {
    private R$raw() {}
}

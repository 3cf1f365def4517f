/*
 * Final class holding nothing; the private constructor blocks construction from other classes.
 */
package com.syvano.webservice;

public final class R$font {
    private R$font() {}
}

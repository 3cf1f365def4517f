/*
 * Declares a final, memberless class whose private constructor blocks instantiation from outside.
 */
package com.syvano.webservice;

public final class R$anim {
    private R$anim() {}
}

/*
 * Memberless final class; its private constructor keeps other classes from creating instances.
 */
package com.syvano.webservice;

public final class R$color {
    private R$color() {}
}

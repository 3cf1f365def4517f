/*
 * Final class with no members, closed to subclassing and to outside instantiation.
 */
package com.syvano.webservice;

public final class R$attr {
    private R$attr() {}
}

/*
 * Declares an empty final class that outside code can neither subclass nor construct.
 */
package com.syvano.webservice;

public final class R$drawable {
    private R$drawable() {}
}

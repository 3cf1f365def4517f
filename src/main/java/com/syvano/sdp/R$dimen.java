/*
 * Holds no members and cannot be instantiated, because its only constructor is private.
 */
package com.syvano.sdp;

public final class R$dimen {
	private R$dimen() {}
}

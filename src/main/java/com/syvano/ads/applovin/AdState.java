/*
 * Load and display states that ChainedAdHolder moves an ad through.
 */
package com.syvano.ads.applovin;

enum AdState {
	NONE,
	LOADING,
	LOADED,
	FETCHED,
	SHOWING
}

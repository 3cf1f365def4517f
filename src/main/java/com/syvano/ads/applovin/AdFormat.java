/*
 * Lists the ad formats that the loader builder keys ad unit ids by.
 */
package com.syvano.ads.applovin;

enum AdFormat {
	INTERSTITIAL,
	BANNER,
	REWARDED_VIDEO,
	REWARDED_INTERSTITIAL,
	NATIVE
}

/*
 * Callback that receives a MAX ad when revenue for it is paid.
 */
package com.syvano.ads.applovin;

import com.applovin.mediation.MaxAd;

public interface AdRevenueListener {
	void onAdRevenuePaid(MaxAd ad);
}

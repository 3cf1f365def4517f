/*
 * Builds a multi-line description of a MAX error: the error itself, then its waterfall and each
 * network response on tab-indented lines, skipping any part that is null.
 */
package com.syvano.ads.applovin;

import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;

class MaxErrorFormatter {
	static String format(MaxError error) {
		final StringBuilder sb = new StringBuilder(error.toString());
		if (error.getWaterfall() != null) {
			sb.append("\n\tWaterfall message: ").append(error.getWaterfall());
			if (error.getWaterfall().getNetworkResponses() != null) {
				sb.append("\n\tWaterfall network responses:");
				for (MaxNetworkResponseInfo networkResponseInfo : error.getWaterfall().getNetworkResponses()) {
					sb.append("\n\t\t").append(networkResponseInfo);
				}
			}
		}

		final String toRet = sb.toString();
		sb.setLength(0);
		return toRet;
	}
}

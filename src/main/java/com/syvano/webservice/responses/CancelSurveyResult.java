/*
 * Gson model for a cancel survey answer: a numeric reason and the user's free-text reason, both
 * nullable.
 */
package com.syvano.webservice.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CancelSurveyResult {
	@SerializedName("cancelSurveyReason")
	@Expose
	private Integer cancelSurveyReason;

	@SerializedName("userInputCancelReason")
	@Expose
	private String userInputCancelReason;
}

/*
 * Wraps a server error body and classifies it by string checks on error and error_message.
 */
package com.rensato.models;

public class ErrorResponse {
	public String error;
	public String error_message;
	public String user_presentable_title;
	public String user_presentable_message;

	private final String processingPayment = "processing_payment";
	private final String gratuityOfRide = "gratuity of ride in status";
	private final String illegalStatus = "illegal_status";
	private final String guaranteedTip = "guaranteed_tip";

	public ErrorResponse() {
	}

	public boolean isProcessingPayment(){
		// The test runs in reverse: it is true when error is a substring of the constant, so an
		// error of "payment" also matches. error must be non-null here; the same applies to the
		// other checks.
		if (processingPayment.contains(error)) return true;
		else return false;
	}

	public boolean isGrautityOfRide(){
		if (gratuityOfRide.contains(error_message) || gratuityOfRide.contains(error)  ) return true;
		else return false;
	}

	public boolean isIllegalStatus(){
		if (illegalStatus.contains(error) ) return true;
		else return false;
	}

	public boolean isGuaranteedTip(){
		if (guaranteedTip.contains(error) ) return true;
		else return false;
	}

	/**
	 * Groups processing-payment, gratuity and illegal-status errors; isGuaranteedTip is not
	 * included.
	 */
	public boolean isGenericIllegalStatus() { // all cases for processing ride tip
		if (isProcessingPayment() || isGrautityOfRide() || isIllegalStatus() ) return true;
		else return false;
	}
}

package com.e1c.mobile;

/**
 * Outcome of a billing operation: a billing response code (0 is success) and its message.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int aResponse, String aMessage) {
		mResponse = aResponse;
		mMessage = aMessage;
	}

	/**
	 * Only code 0 is success; a user cancel (1) and the helper's negative codes are failures.
	 */
	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public String getMessage() {
		return mMessage;
	}
}

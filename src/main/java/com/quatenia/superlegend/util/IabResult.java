package com.quatenia.superlegend.util;

/**
 * The result of an in-app billing operation: a response code (one of the
 * BILLING_RESPONSE_* or IABHELPER_* codes of {@link IabHelper}) and a message.
 * A response of {@link IabHelper#BILLING_RESPONSE_RESULT_OK} is a success.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
	}

	public int getResponse() { return mResponse; }
	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }

	@Override
	public String toString() { return "IabResult: " + getMessage(); }
}

package jp.co.obnonix.id2.gallopracer.util;

/**
 * Outcome of a billing operation: the billing response code (0 is success, IabHelper's own codes are
 * negative) and a message.
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	/**
	 * Only 0 is success; every other code, the helper's negative ones included, is a failure.
	 */
	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}

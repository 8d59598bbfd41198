package net.norridex.axel.purchase;

/**
 * Stand-in for the billing helper's result: response 0 is success.
 */
public class IabResult {

	private final int mResponse;

	public IabResult(int response) {
		mResponse = response;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}

/*
 * Keeps only a SKU and a developer payload.
 */
package net.norridex.axel.purchase;

/**
 * Stand-in for the billing helper's purchase record.
 */
public class Purchase {

	private final String mSku;
	private final String mDeveloperPayload;

	public Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}

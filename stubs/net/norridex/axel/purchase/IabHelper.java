package net.norridex.axel.purchase;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the in-app billing helper and the store behind it: setup succeeds and the
 * inventory holds no purchase, so the app stays unpaid. Only a test's own call to
 * setTestPurchase puts a purchase into the inventory.
 */
public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private static final List<Purchase> sTestPurchases = new ArrayList<Purchase>();

	private boolean mDisposed;

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/** For tests only: the purchase that the inventory reports, or none with null. */
	public static void setTestPurchase(Purchase purchase) {
		sTestPurchases.clear();
		if (purchase != null)
			sTestPurchases.add(purchase);
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		if (listener != null)
			listener.onIabSetupFinished(new IabResult(0));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		if (mDisposed)
			throw new IllegalStateException("IabHelper was disposed of");
		Inventory inventory = new Inventory();
		for (Purchase purchase : sTestPurchases)
			inventory.addPurchase(purchase);
		listener.onQueryInventoryFinished(new IabResult(0), inventory);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// No purchase flow is ever started, so no result belongs to this helper.
		return false;
	}

	public void dispose() {
		mDisposed = true;
	}
}

package net.norridex.banners;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the maker's coupon service screen: it opens its layout main, and with no coupon
 * service to ask, the list stays empty.
 */
public class CouponActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}
}

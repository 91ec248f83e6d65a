/* Stand-in for the in-app billing helper's product details (the Play Store billing service is not
 * rebuilt): a plain stand-in that reads price fields from the JSON it is given. */
package com.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	String mJson;
	String mPrice;
	String mPriceCurrencyCode;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		JSONObject o = new JSONObject(jsonSkuDetails);
		mPrice = o.optString("price");
		mPriceCurrencyCode = o.optString("price_currency_code");
	}

	public String getPrice() {
		return mPrice;
	}

	public String getPriceCurrencyCode() {
		return mPriceCurrencyCode;
	}
}

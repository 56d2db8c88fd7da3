/*
 * Holds one purchase reported by Google Play. The JSON is parsed once, when the object is built,
 * to get the SKU and the token; the original JSON and the signature are kept unchanged so they can
 * be verified and shown later.
 */
package jp.co.obnonix.id2.gallopracer.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as Google Play reports it: the purchase JSON and its signature.
 */
public class Purchase {
	private final String mItemType;
	private final String mSku;
	private final String mToken;
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		// Malformed JSON throws JSONException; optString gives an empty string when productId or
		// purchaseToken is missing.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mItemType = itemType;
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}

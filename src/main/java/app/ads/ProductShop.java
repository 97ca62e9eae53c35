/*
 * Simulates a billing store for testing, reporting back to BillingStore through its callbacks:
 * setUserInfo, addReceipt, validateSku, disableSku, markPurchaseFailed and the finish or
 * onInitialised calls. In each operation the response switch selects on the same constant as its
 * first case, so outcome is always 0 and every call takes the success path. Purchases are kept in
 * records, and later receipt fetches replay only the newest one. Each operation returns true once
 * it reaches its finish call. It returns false only when a fetch finds the store unregistered or a
 * purchase names an unknown SKU.
 */
package app.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class ProductShop extends BillingStore
{
	/**
	 * Created in register. Every operation throws NullPointerException while this is still null,
	 * so register must run before any fetch or purchase.
	 */
	Bridge bridge = null;

	/**
	 * Purchases in the order they were made. PurchaseRecord has no equals, so contains uses Object
	 * identity and the duplicate checks skip only the same instance.
	 */
	private ArrayList<PurchaseRecord> records = new ArrayList<PurchaseRecord>();
	/**
	 * Empty user info, passed to setUserInfo on each successful operation.
	 */
	private StringPair defaultPair = new StringPair("","");

	public ProductShop()
	{
		super(3, "TST", false);
	}

	@Override
	protected void register(Context context)
	{
		// Once registered, repeated calls keep the existing Bridge.
		if (this.registered) return;
		bridge = new Bridge();
	}

	@Override
	protected boolean fetchReceipts(boolean reset)
	{
		if (!this.registered) return false;
		boolean ok = false;
		StringPair pair = defaultPair;
		// Only the last recorded purchase is replayed, and an empty list reports no receipts. For
		// example, after two purchases only the second is reported.
		PurchaseRecord[] purchases = records.size() == 0 ? new PurchaseRecord[0] : new PurchaseRecord[] { records.get(records.size() - 1) };
		if (bridge == null) throw new NullPointerException();
		int outcome;
		// The selector equals the first case label, so outcome is 0. The other labels would map to
		// outcomes 1 and 2, which report ok=false.
		switch (-248539494) //simulated store response
		{
			case -248539494: outcome = 0; break;
			case 2066319421: outcome = 1; break;
			case 854821378: outcome = 2; break;
			default: outcome = -1; break;
		}
		if (outcome == 0) //success
		{
			ok = true;
			setUserInfo(pair.first, pair.second);
			for (PurchaseRecord item : purchases)
			{
				// Records made by purchaseSku have a null refund date, and it is passed to
				// formatTimestamp as it is.
				super.addReceipt(item.token, item.productId, AdManager.formatTimestamp(item.purchaseDate), item.acknowledged, AdManager.formatTimestamp(item.refundDate), "");
				if (!records.contains(item))
				{
					records.add(item);
				}
			}
		}
		// On a non-success outcome this reports ok=false, but the method still returns true.
		finishReceipts(ok);
		return true;
	}

	@Override
	protected boolean purchaseSku(String productId)
	{
		// An unknown SKU returns false without calling finishPurchase.
		Sku product = findSku(productId);
		if (product == null) return false;
		boolean ok = false;
		StringPair pair = defaultPair;
		// The new record uses the current time, is not acknowledged and has no refund date. Its
		// token is random from 1000 to 5999, so two purchases can share a token.
		PurchaseRecord rec = new PurchaseRecord(productId, new Date(), false, null);
		if (bridge == null) throw new NullPointerException();
		int outcome;
		switch (-248539494) //simulated store response
		{
			case -248539494: outcome = 0; break;
			case 1543896092: outcome = 1; break;
			case 1201089173: outcome = 2; break;
			case 2066319421: outcome = 3; break;
			case 854821378: outcome = 4; break;
			default: outcome = -1; break;
		}
		if (outcome == 0) //success
		{
			ok = true;
			setUserInfo(pair.first, pair.second);
			super.addReceipt(rec.token, rec.productId, AdManager.formatTimestamp(rec.purchaseDate), rec.acknowledged, AdManager.formatTimestamp(rec.refundDate), "");
			if (!records.contains(rec))
			{
				records.add(rec);
			}
		}
		else
		{
			switch (outcome)
			{
				// Outcome 1 records the receipt as success does but skips setUserInfo.
				case 1:
					ok = true;
					super.addReceipt(rec.token, rec.productId, AdManager.formatTimestamp(rec.purchaseDate), rec.acknowledged, AdManager.formatTimestamp(rec.refundDate), "");
					if (!records.contains(rec))
					{
						records.add(rec);
					}
					break;
				case 2:
					// Outcome 2 disables the product and leaves ok false.
					disableSku(productId);
					break;
				case 3:
				case 4:
					// Outcomes 3 and 4 mark the purchase failed at the refund time. They fall back
					// to the purchase time when the formatted refund date is null or empty.
					String retdate = AdManager.formatTimestamp(rec.refundDate);
					if (retdate == null || retdate.isEmpty())
					{
						retdate = AdManager.formatTimestamp(rec.purchaseDate);
					}
					super.markPurchaseFailed(rec.token, retdate);
					break;
			}
		}
		finishPurchase(ok);
		return true;
	}

	@Override
	protected boolean fetchUserData(boolean reset)
	{
		if (!this.registered) return false;
		boolean ok = false;
		StringPair pair = defaultPair;
		if (bridge == null) throw new NullPointerException();
		int outcome;
		switch (-248539494) //simulated store response
		{
			case -248539494: outcome = 0; break;
			case 2066319421: outcome = 1; break;
			case 854821378: outcome = 2; break;
			default: outcome = -1; break;
		}
		if (outcome == 0) //success
		{
			ok = true;
			setUserInfo(pair.first, pair.second);
		}
		// Reports the result through onInitialised rather than a finish call.
		onInitialised(ok);
		return true;
	}

	@Override
	protected boolean fetchSkus(boolean reset)
	{
		if (!this.registered) return false;
		boolean ok = false;
		Set<String> newSkuIds = new android.support.v4.util.ArraySet<String>(0);
		Map<String, ProductInfo> products = new HashMap<String, ProductInfo>();
		// A product is offered only if isEntitled accepts its short key. Entries are keyed by full
		// product id, and HashMap gives no fixed order for the validation loop below.
		if (isEntitled("ADVERTS")) products.put("com.acme.test.adverts", new ProductInfo("com.acme.test.adverts", "No Adverts", "Remove Adverts", "£2.50", null));
		if (isEntitled("PROMODE")) products.put("com.acme.test.promode", new ProductInfo("com.acme.test.promode", "Pro Mode", "Remove Adverts, maximum cloud storage", "£9.99", null));
		if (isEntitled("C0100")) products.put("com.acme.test.cloud.c0100", new ProductInfo("com.acme.test.cloud.c0100", "Cloud Storage * 100", "Increase cloud storage by 100", "£0.99", null));
		if (isEntitled("C0500")) products.put("com.acme.test.cloud.c0500", new ProductInfo("com.acme.test.cloud.c0500", "Cloud Storage * 500", "Increase cloud storage by 500", "£2.99", null));
		if (isEntitled("C1000")) products.put("com.acme.test.cloud.c1000", new ProductInfo("com.acme.test.cloud.c1000", "Cloud Storage * 1000", "Increase cloud storage by 1000", "£4.99", null));
		if (isEntitled("C5000")) products.put("com.acme.test.cloud.c5000", new ProductInfo("com.acme.test.cloud.c5000", "Cloud Storage * 5000", "Increase cloud storage by 5000", "£8.99", null));
		if (bridge == null) throw new NullPointerException();
		int outcome;
		switch (-248539494) //simulated store response
		{
			case -248539494: outcome = 0; break;
			case 2066319421: outcome = 1; break;
			case 854821378: outcome = 2; break;
			default: outcome = -1; break;
		}
		if (outcome == 0) //success
		{
			ok = true;
			for (String key : products.keySet())
			{
				ProductInfo newProd = products.get(key);
				// Each offered product goes to validateSku with its price string as written and a
				// null icon.
				validateSku(newProd.productId, newProd.title, newProd.description, newProd.price, newProd.iconUrl, null);
			}
			for (String key : newSkuIds)
			{
				disableSku(key);
			}
		}
		finishSkuUpdate(ok);
		return true;
	}

	private class Bridge
	{
	}

	private class StringPair
	{
		public String first;
		public String second;
		public StringPair(String _first, String _second)
		{
			first = _first;
			second = _second;
		}
	}

	private class PurchaseRecord
	{
		public String token = "" + (new java.util.Random().nextInt(5000) + 1000);
		public String productId;
		public boolean acknowledged;
		public Date purchaseDate;
		public Date refundDate;
		public PurchaseRecord(String _productId, Date _purchaseDate, boolean _acknowledged, Date _refundDate)
		{
			productId = _productId;
			purchaseDate = _purchaseDate;
			acknowledged = _acknowledged;
			refundDate = _refundDate;
		}
	}

	private class ProductInfo
	{
		public String productId;
		public String title;
		public String description;
		public String price;
		public String iconUrl;
		public ProductInfo(String _productId, String _title, String _description, String _price, String _iconUrl)
		{
			productId = _productId;
			title = _title;
			description = _description;
			price = _price;
			iconUrl = _iconUrl;
		}
	}
}

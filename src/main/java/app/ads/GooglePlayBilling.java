/*
 * Connects the app's BillingStore base to the Play Billing client. register builds the client and
 * starts a connection, and the setup callback then makes the first product and receipt queries.
 * Every query, purchase and consume result comes back through one PurchaseListener instance, which
 * passes the data to base-class methods such as validateSku, addReceipt and markPurchaseFailed. It
 * then reports the outcome through finishSkuUpdate, finishReceipts or finishPurchase. connect, the
 * setup callback and the disconnect handler share the connected flag. A failed or lost connection
 * starts a DelayedRetry thread, and a user id must be set before buying.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

//****************************************************************************************

public class GooglePlayBilling extends BillingStore {

	/**
	 * Built in register and null before it; the query methods check registered before using it.
	 */
	private BillingClient billingClient = null;
	/**
	 * One object serves as the purchase, SKU, setup and consume callback, so all asynchronous
	 * results reach the inner class below.
	 */
	private PurchaseListener listener = new PurchaseListener();

	/**
	 * connect sets this as soon as startConnection returns, and the setup callback sets it again
	 * on success; disconnect and register clear it, and while it is true connect does not
	 * reconnect.
	 */
	private boolean connected = false;

	//========================================================================

	public class PurchaseListener implements PurchasesUpdatedListener, SkuDetailsResponseListener, BillingClientStateListener, ConsumeResponseListener {
		@Override
		public void onBillingSetupFinished(BillingResult billingResult) {
			int responseCode = billingResult.getResponseCode();
			// Only code 0 counts as a successful setup; the first fetches run only while loaded is
			// false, so a reconnect after loading makes no new queries.
			if (responseCode == 0) {
				connected = true;
				if (!loaded) {
					fetchSkus(true);
					fetchReceipts(true);
				}
			}
		}

		// handles the owned purchases queried in fetchReceipts
		public void onReceiptsResponse(BillingResult billingResult, List<Purchase> list) {
			int responseCode = billingResult.getResponseCode();
			IapManager.log(logPrefix + " receipts response " + responseCode);
			// ok stays true for code 0 even with a null list, so an empty result still counts as a
			// successful fetch.
			boolean ok = true;
			switch (responseCode) {
				case 0:
					if (list != null) {
						IapManager.log(logPrefix + " receipts * " + list.size());
						for (Purchase purchases : list) {
							// addPurchaseReceipt may also start an asynchronous consume for each
							// purchase.
							addPurchaseReceipt(purchases);
						}
					}
					break;
				default:
					ok = false;
					break;
			}
			finishReceipts(ok);
		}

		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
			int responseCode = billingResult.getResponseCode();
			IapManager.log(logPrefix + " purchases response " + responseCode);
			boolean ok = true;
			// Code 0 records each purchase like a receipt; code 1 marks each listed purchase
			// failed and still reports failure; other codes only report failure. finishPurchase
			// runs once per callback.
			switch (responseCode) {
				case 0:
					if (list != null) {
						IapManager.log(logPrefix + " purchases * " + list.size());
						for (Purchase purchases : list) {
							addPurchaseReceipt(purchases);
						}
					}
					break;
				case 1:
					if (list != null) {
						IapManager.log(logPrefix + " failed purchases * " + list.size());
						for (Purchase purchases : list) {
							// The purchase time is in epoch milliseconds and is wrapped in a Date
							// to get the app's timestamp text.
							markPurchaseFailed(purchases.e(), AdManager.formatTimestamp(new Date(purchases.getPurchaseTime())));
						}
					}
					ok = false;
					break;
				default:
					ok = false;
					break;
			}
			finishPurchase(ok);
		}

		@Override
		public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
			int responseCode = billingResult.getResponseCode();
			IapManager.log(logPrefix + " sku products response " + responseCode);
			boolean ok = true;
			switch (responseCode) {
				case 0:
					if (list != null) {
						IapManager.log(logPrefix + " sku products skus * " + list.size());
						for (SkuDetails skus : list) {
							// The library object goes in as the last argument; doPurchase later
							// casts sku.details back to SkuDetails, so that field must hold this
							// type.
							validateSku(skus.c(), skus.d(), skus.a(), skus.b(), "", skus);
						}
					}
					break;
				default:
					ok = false;
					break;
			}
			finishSkuUpdate(ok);
		}

		@Override
		public void onBillingServiceDisconnected() {
			IapManager.log(logPrefix + " lost connection");
			// Clearing the flag makes the next connect call start a new connection; the
			// DelayedRetry runs on its own thread, so this callback returns at once.
			connected = false;
			new Thread(new DelayedRetry(GooglePlayBilling.this)).start();
		}

		@Override
		public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
			int responseCode = billingResult.getResponseCode();
			IapManager.log(logPrefix + " consume result " + responseCode + "," + purchaseToken);
			// On code 0 the receipt with this token is looked up; if findReceipt returns null,
			// nothing changes.
			if (responseCode == 0) {
				Sku receipt = findReceipt(purchaseToken);
				if (receipt != null) receipt.consumed = false;
			}
		}
	}

	//========================================================================

	public GooglePlayBilling() {
		super(2, "GG", true);
	}

	@Override
	public void onReset() {
		billingClient.endConnection();
	}

	//========================================================================

	@Override
	protected void register(Context context) {
		try {
			// Calling again after registering does nothing; an exception while building the client
			// is logged and swallowed.
			if (registered) return;
			connected = false;
			BillingClient.Builder params = BillingClient.newBuilder(context);
			// Pending purchases are allowed, which is why addPurchaseReceipt records purchases
			// that are not in state 1 as pending.
			params.enablePendingPurchases();
			params.setListener(listener);
			billingClient = params.build();
			connect();
			// loaded is reset so that the setup callback, which arrives asynchronously, runs the
			// first SKU and receipt fetch.
			loaded = false;
			IapManager.log(logPrefix + " registered");
		}
		catch (Exception e) {
			IapManager.log(logPrefix + " register failed: " + e.getMessage());
		}
	}

	/**
	 * Returns true at once when connected is already set. Otherwise it starts the asynchronous
	 * connection, whose result arrives in onBillingSetupFinished, and returns true if the call
	 * does not throw. If it throws, it logs, starts a DelayedRetry thread and returns false, which
	 * the fetch and purchase methods turn into their "not connected" error.
	 */
	final boolean connect() {
		if (connected) return true;
		try {
			billingClient.startConnection(listener);
			this.connected = true;
			return true;
		}
		catch (Exception e) {
			IapManager.log(logPrefix + " connection failed: " + e.getMessage());
			new Thread(new DelayedRetry(this)).start();
			return false;
		}
	}

	@Override
	protected boolean fetchSkus(boolean isInit) {
		try {
			if (!registered) throw new Exception("not registered");
			if (!connect()) throw new Exception("not connected");

			// Collects the distinct sku strings, so duplicate entries in skus are sent only once.
			ArrayList<String> skuList = new ArrayList<>();
			for (int i = 0; i < this.skus.size(); i++) {
				Sku sku = this.skus.get(i);
				if (!skuList.contains(sku.sku)) {
					skuList.add(sku.sku);
				}
			}

			if (!skuList.isEmpty()) {
				IapManager.log(logPrefix + " calling get skus");

				SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
				params.setSkusList(skuList);
				// Only products of type inapp are queried; details arrive later in
				// onSkuDetailsResponse.
				params.setType("inapp");

				billingClient.querySkuDetailsAsync(params.build(), listener);
				// true means only that the request was issued; on every false path no callback
				// follows and finishSkuUpdate is not called.
				return true;
			}
			else IapManager.log(logPrefix + " no skus present to get products");
		}
		catch (Exception e) {
			IapManager.log(logPrefix + " get skus call error: " + e.getMessage());
		}
		return false;
	}

	@Override
	protected boolean fetchReceipts(boolean isInit) {
		try {
			if (!registered) throw new Exception("not registered");
			if (!connect()) throw new Exception("not connected");

			// isInit changes only the log text.
			IapManager.log(logPrefix + " calling get receipts " + (isInit ? " forced" : ""));

			// queryPurchases answers synchronously, so onReceiptsResponse runs on the calling
			// thread; a non-zero code returns false without calling finishReceipts.
			Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");
			if (result != null && result.getResponseCode() == 0) {
				listener.onReceiptsResponse(result.getBillingResult(), result.getPurchasesList());
				return true;
			}
		}
		catch (Exception e) {
			IapManager.log(logPrefix + " get receipts call error: " + e.getMessage());
		}
		return false;
	}

	@Override
	protected boolean doPurchase(Context context, String productId) {
		try {
			if (!registered) throw new Exception("not registered");
			// The Activity check comes before connect, so a non-Activity context fails without
			// touching the connection.
			if(context==null || !(context instanceof Activity)) throw new Exception("not called from activity");
			if (!connect()) throw new Exception("not connected");
			if (!hasUserId()) throw new Exception("user not set");

			Sku sku = findSku(productId);
			// A product missing from skus, or one whose details never came from
			// onSkuDetailsResponse, returns false without a log line.
			if (sku == null) return false;
			if (sku.details == null) return false;

			IapManager.log(logPrefix + " calling purchase " + productId + " for " + userId);

			BillingFlowParams.Builder params = BillingFlowParams.newBuilder();
			params.setSkuDetails((SkuDetails) sku.details);
			// The encoded userId goes to both a and b; addPurchaseReceipt runs the purchase's
			// account identifiers through TextCipher.decode.
			params.a(TextCipher.encode(userId));
			params.b(TextCipher.encode(userId));

			billingClient.launchBillingFlow((Activity) context, params.build());
			// true means the billing UI was launched; the result comes through onPurchasesUpdated.
			return true;
		}
		catch (Exception e) {
			IapManager.log(logPrefix + " make purchase call error: " + e.getMessage());
		}
		return false;
	}

	private void addPurchaseReceipt(Purchase purchase) {
		String time = AdManager.formatTimestamp(new Date(purchase.getPurchaseTime()));
		// Any state other than 1 counts as pending, so such purchases are recorded but not
		// consumed.
		boolean pending = purchase.getPurchaseState() != 1;
		String token = purchase.e();
		String orderId = purchase.f();

		AccountIdentifiers user = purchase.getAccountIdentifiers();
		IapManager.log(logPrefix + " get user " + (user == null ? "null" : (user.a() + "," + user.b())));

		// productId is the first non-empty of user.a() and user.b(), decoded, or otherwise
		// purchase.b(); null identifiers and two empty strings both fall back to purchase.b().
		String productId;
		if (user == null) {
			productId = purchase.b();
		}
		else {
			String code = user.a();
			if (code != null && !code.isEmpty()) {
				productId = TextCipher.decode(code);
			}
			else {
				code = user.b();
				if (code != null && !code.isEmpty()) {
					productId = TextCipher.decode(code);
				}
				else {
					productId = purchase.b();
				}
			}
		}

		Sku sku = addReceipt(token, orderId, time, pending, "", productId);
		// Returns before consuming when g() is true or the purchase is pending, so the debug
		// order-id prefix below is skipped too.
		if (purchase.g() || pending) return;

		String purchaseToken = purchase.e();
		try {
			IapManager.log(logPrefix + " calling fulfill");

			ConsumeParams.Builder fulReq = ConsumeParams.newBuilder();
			fulReq.b(purchaseToken);
			fulReq.a(userId);

			// The consume result arrives asynchronously in onConsumeResponse, keyed by the
			// purchase token; if the call throws, the receipt stays recorded.
			billingClient.consumeAsync(fulReq.build(), listener);
		}
		catch (Exception e) {
			IapManager.log(logPrefix + " fulfill purchase call error: " + e.getMessage());
		}

		// prefix test order ids with the current time
		if (AppInstaller.isDebuggable && sku != null && sku.sku.contains("android.test.")) {
			long ms = (new Date()).getTime();
			// For example, with ms 12345 an orderId "X" becomes "12345-X".
			sku.orderId = "" + ms + "-" + sku.orderId;
		}
	}

	@Override
	protected boolean fetchUserData(boolean isInit) {
		// Always reports success without making any call.
		return true;
	}

	@Override
	protected boolean purchaseSku(String productId) {
		// Always returns false; the billing flow is launched only from doPurchase.
		return false;
	}

	//========================================================================

}

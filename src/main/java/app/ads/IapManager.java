/*
 * Static entry point that picks one BillingStore provider for the detected store and answers
 * entitlement, credit and product queries from that provider's receipts. init builds the provider
 * list once. setUp picks the first provider whose storeId equals AppInstaller.storeType and whose
 * isAvailable is true, then starts it on the caller's thread or a new one. The setupStarted, ready
 * and allLoaded flags gate almost every query, so results stay empty, zero or false until all
 * three are set. Receipts can be serialized into shared preferences and restored later.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

//****************************************************************************************

public class IapManager {

	/**
	 * init fills this once in the order ProductShop, AmazonStore, GooglePlayBilling, and setUp
	 * takes the first match.
	 */
	private static ArrayList<BillingStore> providers = new ArrayList<>();

	public static boolean debugEnabled = false;
	private static boolean setupStarted = false;
	/**
	 * loadProducts sets this as soon as it starts the background load, not when the load finishes.
	 */
	private static boolean allLoaded = false;
	/**
	 * True only when setUp found a provider; calls that use activeProvider check it first.
	 */
	private static boolean ready = false;
	private static BillingStore activeProvider = null;
    private static SharedPreferences prefs = null;
    public static boolean pending = false;

	//========================================================================

	public static void log(String msg) {
		// Prints only when debugEnabled is set, which init does for debuggable builds.
		if (debugEnabled) Log.d("iap", msg);
	}

	public static boolean hasEntitlement(String entitlement) {
		if (!setupStarted) return false;
		if (!ready) return false;
		if (!allLoaded) return false;

		boolean found = false;
		// A receipt counts when it is unconsumed and isPurchaseAllowed accepts its token. It then
		// matches when its productType equals the name exactly, or, for the name "C####", when
		// Sku.isCreditSku is true.
		BillingStore obj = activeProvider;

		for (int i = 0; i < obj.receipts.size(); i++) {
			Sku status = obj.receipts.get(i);
			if (!status.consumed && obj.isPurchaseAllowed(status.token)) {
				if (status.productType.equals(entitlement)) {
					found = true;
					break;
				}
				if (entitlement.equals("C"+"####") && status.isCreditSku()) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	static boolean applySkuMapping(String data, String packageName) {

		// Expects at least three non-empty fields separated by "##": store, mapping and package
		// list. For example, "S##PRO!sku1##com.x" with package "com.x" finds the provider named
		// "S" (case ignored) and sets sku1's productType to "PRO", adding a new Sku if none
		// exists. Returns true once a mapping with two "!" parts is reached.
		boolean ok = false;
		String[] fields = data.split("##");
		if (fields.length >= 3 && fields[0].length() > 0 && fields[1].length() > 0 && fields[2].length() > 0) {
			String store = fields[0];
			String mappings = fields[1];
			String packages = fields[2];

			// The surrounding commas make matching whole-entry: ",a,com.x," contains ",com.x," but
			// ",com.xy," does not. A "*" entry matches every package.
			packages = "," + packages.toLowerCase() + ",";
			if (packages.contains(("," + packageName + ",").toLowerCase()) || packages.contains(",*,") || packages.equalsIgnoreCase(",,")) {
				BillingStore obj = null;
				for (int i = 0; i < providers.size(); i++) {
					BillingStore candidate = providers.get(i);
					if (candidate.storeName.equalsIgnoreCase(store)) {
						obj = candidate;
						break;
					}
				}
				if (obj != null) {
					// The mapping is product!sku, product first; the product is stored in upper
					// case.
					fields = mappings.split("!");
					if (fields.length >= 2) {
						String sku = fields[1];
						String product = fields[0];
						if (sku != null && product != null && !sku.isEmpty() && !product.isEmpty()) {
							product = product.toUpperCase();
							Sku status = obj.findSku(sku);
							if (status != null) {
								status.productType = product;
								IapManager.log(obj.logPrefix + " sku updated " + product + " , " + sku);
							}
							else {
								status = new Sku();
								status.sku = sku;
								status.productType = product;
								obj.skus.add(status);
								IapManager.log(obj.logPrefix + " sku added " + product + " , " + sku);
							}
						}
						ok = true;
					}
				}
			}
		}
		return ok;
	}

	public static boolean isReady() {
		return ready;
	}

	public static boolean isInitialising() {
		return setupStarted;
	}

	public static List<Sku> getSkus() {
		List<Sku> skus = new ArrayList<>();
		if (setupStarted && allLoaded && ready) {
			// Copies the references into a new list, so callers can change the list but share the
			// Sku objects.
			skus.addAll(activeProvider.skus);
		}
		return skus;
	}

	//========================================================================

	public static synchronized void init(Context context) {
		AppInstaller.detectStore(context);
		if (AppInstaller.isDebuggable) {
			debugEnabled = true;
			// Debuggable builds turn logging on and override the detected storeType with 3.
			AppInstaller.storeType = 3;
		}
		// Providers are created only on the first call, so calling init again keeps each store's
		// state.
		if (providers.size() == 0) {
			providers.add(new ProductShop());
			providers.add(new AmazonStore());
			providers.add(new GooglePlayBilling());
		}
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	// returns true when setup had already been started
	public static synchronized boolean setUp(Context context, boolean wait, Runnable onLoad, Runnable onFail) {
		// Later calls do nothing and return true, so their onLoad and onFail callbacks never run.
		if (setupStarted) return true;

		ready = false;
		allLoaded = false;
		activeProvider = null;
		init(context);

		log("iap initialising");

		BillingStore provider = null;
		for (int i = 0; i < providers.size(); i++) {
			BillingStore obj = providers.get(i);
			if (obj.storeId == AppInstaller.storeType && obj.isAvailable()) {
				provider = obj;
				break;
			}
		}

		activeProvider = provider;
		// With no matching available provider, ready stays false, start2 is never called and
		// neither callback runs.
		ready = (provider != null);

		setupStarted = true;

		final Context appContext = context.getApplicationContext();
		// With wait, start2 runs on the calling thread; otherwise setUp returns at once and start2
		// runs on a new thread.
		if (wait) {
		    if (ready) activeProvider.start2(appContext, onLoad, onFail);
		}
		else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if(ready) activeProvider.start2(appContext, onLoad, onFail);
				}
			}).start();
		}

		return false;
	}

	public static void initAndLoad(Context context, Runnable onLoad, boolean forced) {
		// Before any full load this hands over to loadProducts; after one, it refreshes only the
		// receipts on a background thread.
		if (!allLoaded) loadProducts(context, onLoad, forced);
		else {
			if (!setupStarted) setUp(context, false, null, null);
			if (!ready) runSafely(onLoad);
			else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						activeProvider.refreshReceipts(context, onLoad, forced);
					}
				}).start();
			}
		}
	}

	public static void loadProducts(final Context context, final Runnable onLoad, final boolean forced) {
		// Setup runs synchronously here with onLoad passed as the failure callback, so a failed
		// start also reports through onLoad.
		if (!setupStarted) setUp(context, true, null, onLoad);
		if (!ready) {
			runSafely(onLoad);
			return;
		}

		log("iap helper - load all " + forced);

		if (allLoaded && !forced) {
			runSafely(onLoad);
		}
		else {
			// Set before the thread starts, so a concurrent unforced call runs onLoad at once
			// instead of starting a second load.
			allLoaded = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					activeProvider.loadAll(context, onLoad, true);
				}
			}).start();
		}
	}

	public static void endConnection() {
		if(!ready) return;
		activeProvider.onReset();
	}

	//------------------------------------------------------

	public static List<Sku> getPurchases() {
		List<Sku> purchases = new ArrayList<>();
		if (setupStarted && allLoaded && ready) {
			purchases.addAll(activeProvider.receipts);
		}
		return purchases;
	}

	public static String getUserId() {
		if (!ready) return "";
		return activeProvider.userId;
	}

	public static void registerDevice(String id) {
		if (!ready) return;
		// A device id is used only when it is non-empty and no user is set yet, so it never
		// replaces an existing id.
		if (id != null && !id.isEmpty() && !activeProvider.hasUserId()) activeProvider.setUserInfo(id, "device");
	}

	public static boolean checkProduct(String productId) {
		if (!setupStarted) return false;
		if (!ready) return false;
		if (!allLoaded) return false;
		return activeProvider.isEntitled(productId);
	}

	//==================================================

	public static void loadProduct(final Context context, final String id, final Runnable onCompleted, final Runnable onFailed) {
		// The purchase runs on a new thread; with no provider, onFailed runs on the caller's
		// thread.
		if (!setupStarted) setUp(context, true, null, null);
		if (!ready) {
			runSafely(onFailed);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				activeProvider.purchase(context, id, onCompleted, onFailed);
			}
		}).start();
	}

	public static int getCredits(int type) {
		if (!setupStarted) return 0;
		if (!ready) return 0;
		if (!allLoaded) return 0;

		int total = 0;
		BillingStore obj = activeProvider;

		// Type 1 gives 1 for any usable ADVERTS receipt and type 3 does the same for PROMODE; type
		// 2 sums credit amounts; any other type gives 0.
		switch (type) {
			case 1: {
				boolean status = false;
				for (int i = 0; i < obj.receipts.size(); i++) {
					Sku item = obj.receipts.get(i);
					if (!item.consumed && obj.isPurchaseAllowed(item.token)) {
						if (item.productType.equals("ADVERTS")) {
							status = true;
							break;
						}
					}
				}
				total = status ? 1 : 0;
			}
			break;
			case 2: {
				// Each usable receipt adds the amount in its product type, so C0100 plus C0050
				// gives 150. A credit sku counted only through the "cloud" rule in isCreditSku
				// adds nothing.
				int sum = 0;
				for (int i = 0; i < obj.receipts.size(); i++) {
					Sku item = obj.receipts.get(i);
					if (!item.consumed && obj.isPurchaseAllowed(item.token)) {
						if (item.productType.equals("C0050")) {
							sum += 50;
						}
						if (item.productType.equals("C0100")) {
							sum += 100;
						}
						if (item.productType.equals("C0200")) {
							sum += 200;
						}
						if (item.productType.equals("C0250")) {
							sum += 250;
						}
						if (item.productType.equals("C0500")) {
							sum += 500;
						}
						if (item.productType.equals("C0750")) {
							sum += 750;
						}
						if (item.productType.equals("C1000")) {
							sum += 1000;
						}
						if (item.productType.equals("C1500")) {
							sum += 1500;
						}
						if (item.productType.equals("C2000")) {
							sum += 2000;
						}
						if (item.productType.equals("C2500")) {
							sum += 2500;
						}
						if (item.productType.equals("C5000")) {
							sum += 5000;
						}
					}
				}
				total = sum;
			}
			break;
			case 3: {
				boolean status = false;
				for (int i = 0; i < obj.receipts.size(); i++) {
					Sku item = obj.receipts.get(i);
					if (!item.consumed && obj.isPurchaseAllowed(item.token)) {
						if (item.productType.equals("PROMODE")) {
							status = true;
							break;
						}
					}
				}
				total = status ? 1 : 0;
			}
			break;
		}

		return total;
	}

	public static void restoreReceipts() {
		if ( !ready ) return;
	    if( prefs == null ) return;
	    log("restore pref iap receipts");
	    // Reads the same key saveReceipts writes, so it gets back the last committed
	    // serialization.
	    String content = prefs.getString( "pref_i_p_s_v", "" );
		if( ready ) {
			activeProvider.restoreReceipts( content );
			log( "restored saved iap receipts" );
		}
	}

	public static void loadReceipts(String content) {
		if( !ready ) return;
		// Works like restoreReceipts but takes the text from the caller, for example a string made
		// by serializeReceipts.
		activeProvider.restoreReceipts( content );
		log( "restored saved iap receipts" );
	}

    public static String serializeReceipts() {
		if( !ready ) return "";
		return activeProvider.serializeReceipts();
	}

	public static void saveReceipts() {
		if ( !ready ) return;
		if( prefs == null ) return;
        String content = activeProvider.serializeReceipts();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_i_p_s_v", content);
        // commit writes synchronously, so the caller waits until the preferences are stored.
        editor.commit();
        log("updated pref iap receipts " + content);
    }

	/**
	 * Logs and swallows any Exception from the callback so it cannot abort the caller; a null
	 * callback is ignored.
	 */
	static void runSafely(Runnable callback) {
		try {
			if (callback != null) callback.run();
		}
		catch (Exception e) {
			IapManager.log("iap callback error:" + e.getMessage());
		}
	}
}

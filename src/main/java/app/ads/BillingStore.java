/*
 * Keeps the store-independent state of in-app billing: a catalogue of Sku entries, a list of
 * purchase receipts, the current user id and five one-shot callbacks. The public entry points
 * start2, loadAll, refreshReceipts and purchase store their callbacks, then run a request through
 * runOnUi. A subclass supplies register and the fetch and purchase methods and reports results
 * back through validateSku, addReceipt, markPurchaseFailed, disableSku and setUserInfo. It ends
 * each request with a finish method, which picks and runs one callback. Registration must come
 * before any fetch; receipts persist through serializeReceipts and restoreReceipts, which share
 * one encoded text format.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

abstract class BillingStore {
    /**
     * Static, so one monitor is shared by every store instance. It guards only the callbacks
     * array, which lets runCallbacks run from code that does not hold the instance monitor.
     */
    protected final static Object lock = new Object();
    public final String logPrefix;
    /**
     * Five one-shot slots addressed by the index fields: init, receipts done, receipts fail,
     * purchase done, purchase fail. runCallbacks empties both slots it reads.
     */
    private Runnable[] callbacks;
    private int initIndex;
    /**
     * Sorts both lists: entries whose isProduct is true go after those where it is false. Among
     * entries of the same kind the order is productType ascending, then title in reverse order.
     */
    Comparator<Sku> ordering;
    private int purchaseDoneIndex;
    private int purchaseFailIndex;
    private int receiptsDoneIndex;
    private int receiptsFailIndex;
    /**
     * True only after syncStore sent all three requests; refreshReceipts falls back to a full load
     * while it is false, and registration resets it.
     */
    protected boolean loaded;
    /**
     * Purchase records, one per order id, held as Sku objects whose orderId, token, title,
     * consumed and label fields describe the purchase.
     */
    protected List<Sku> receipts;
    protected boolean registered;
    private final boolean sandbox;
    protected List<Sku> skus;
    public final int storeId;
    public final String storeName;
    /**
     * Empty until setUserInfo gets a usable id; it is the default receipt token, and the value "z"
     * is treated as no user.
     */
    public String userId;

    protected BillingStore(int id, String name, boolean sandbox) {
        super();
        this.registered = false;
        this.loaded = false;
        this.initIndex = 0;
        this.receiptsDoneIndex = 1;
        this.receiptsFailIndex = 2;
        this.purchaseDoneIndex = 3;
        this.purchaseFailIndex = 4;
        this.callbacks = new Runnable[5];
        this.userId = "";
        this.skus = new ArrayList<Sku>();
        this.receipts = new ArrayList<Sku>();
        this.ordering = new Comparator<Sku>() {
            @Override
            public int compare(Sku first, Sku second) {
                int result;
                if(first.isProduct() && !second.isProduct()) {
                    result = 1;
                }
                else if(second.isProduct() && !first.isProduct()) {
                    result = -1;
                }
                else {
                    int compared = first.productType.compareTo(second.productType);
                    result = compared == 0 ? second.title.compareTo(first.title) : compared;
                }

                return result;
            }
        };
        this.storeId = id;
        this.storeName = name;
        this.sandbox = sandbox;
        // For example, store name "AA" gives the prefix "iap-aa:".
        this.logPrefix = "iap-" + this.storeName.toLowerCase() + ":";
    }

    /**
     * Rebuilds receipts from the text made by serializeReceipts; null or empty input does nothing.
     */
    public void restoreReceipts(String receipts) {
        if(receipts != null && !receipts.isEmpty()) {
            // The separator is quoted because $ is a regex metacharacter for String.split.
            String[] entries = receipts.split(Pattern.quote("$@R$"));
            for(int index = 0; index < entries.length; index++) {
                String entry = TextCipher.decode(entries[index]);
                // A decoded entry holds sku, title, token and order id, in the order
                // serializeReceipts writes them.
                String[] parts = entry.split(Pattern.quote("[!]"));
                // Entries with a missing or empty field are skipped without a log line.
                if(parts.length == 4 && !parts[0].isEmpty() && !parts[1].isEmpty() && !parts[2].isEmpty() && !parts[3].isEmpty()) {
                    // A receipt already known by its order id is left as it is, so restoring twice
                    // adds nothing.
                    if(this.findReceipt(parts[3]) == null) {
                        IapManager.log(this.logPrefix + " restore receipt " + entry);
                        this.addReceipt(parts[3], parts[0], parts[1], false, "", parts[2]);
                    }
                    else {
                        IapManager.log(this.logPrefix + " receipt already restored " + entry);
                    }
                }
            }

            // Tokens still empty after restore are filled from the current user id, if one is
            // known.
            this.applyUserId();
        }
    }

    public String serializeReceipts() {
        StringBuilder builder = new StringBuilder();
        for(int index = 0; index < this.receipts.size(); ++index) {
            Sku receipt = this.receipts.get(index);
            if(receipt.consumed) {
                continue;
            }

            if(receipt.token.isEmpty()) {
                // This fills the stored receipt as well as the written text, so the token sticks
                // once a user id is known.
                receipt.token = this.userId;
            }

            if(receipt.orderId.isEmpty()) {
                continue;
            }

            String token = receipt.token;
            if(token.isEmpty()) {
                token = this.userId;
            }

            if(token.isEmpty()) {
                // Falls back to "z" so no field is empty, since restoreReceipts rejects entries
                // with an empty field; addReceipt never adopts "z" as a token.
                token = "z";
            }

            // Only letters and digits change under TextCipher.encode, so the "[!]" separators stay
            // intact for the split on restore.
            builder.append(TextCipher.encode(receipt.sku + "[!]" + receipt.title + "[!]" + token + "[!]" + receipt.orderId));
            builder.append("$@R$");
        }

        return builder.toString();
    }

    public void onReset() {
    }

    /**
     * Sorts receipts and saves them only on success. It then runs the receipts-done callback, or
     * the receipts-fail one on failure, each falling back to the other when its slot is empty.
     */
    protected void finishReceipts(boolean success) {
        Collections.sort(this.receipts, this.ordering);
        IapManager.log(this.logPrefix + " receipts updates finished " + success);
        if(success) {
            IapManager.saveReceipts();
        }

        this.runCallbacks(success, this.receiptsDoneIndex, this.receiptsFailIndex);
    }

    /**
     * Passes the init slot as both choices, so the init callback runs once whatever the outcome.
     */
    protected void onInitialised(boolean success) {
        IapManager.log(this.logPrefix + " initialisation finished " + success);
        this.runCallbacks(success, this.initIndex, this.initIndex);
    }

    protected void finishPurchase(boolean success) {
        Collections.sort(this.receipts, this.ordering);
        IapManager.log(this.logPrefix + " purchase finished " + success);
        if(success) {
            IapManager.saveReceipts();
        }

        this.runCallbacks(success, this.purchaseDoneIndex, this.purchaseFailIndex);
    }

    /**
     * Only sorts and logs; sku updates run no callback.
     */
    protected void finishSkuUpdate(boolean success) {
        Collections.sort(this.skus, this.ordering);
        IapManager.log(this.logPrefix + " sku updates finished " + success);
    }

    /**
     * Gives every receipt without a token the current user id; does nothing until a user id is
     * known.
     */
    private void applyUserId() {
        if(!this.userId.isEmpty()) {
            for(int index = 0; index < this.receipts.size(); ++index) {
                Sku receipt = this.receipts.get(index);
                if(receipt.token.isEmpty()) {
                    receipt.token = this.userId;
                }
            }
        }
    }

    /**
     * Exact, case-sensitive match on order id; a null or empty id returns null.
     */
    public Sku findReceipt(String order_id) {
        if(order_id != null && !order_id.isEmpty()) {
            for(int index = 0; index < this.receipts.size(); ++index) {
                Sku receipt = this.receipts.get(index);
                if(receipt.orderId.equals(order_id)) {
                    return receipt;
                }
            }
        }

        return null;
    }

    /**
     * Case-insensitive match on the sku id; the first match wins and a null or empty id returns
     * null.
     */
    public Sku findSku(String sku) {
        if(sku != null && !sku.isEmpty()) {
            for(int index = 0; index < this.skus.size(); ++index) {
                Sku item = this.skus.get(index);
                if(item.sku.equalsIgnoreCase(sku)) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * False for null, empty or the "z" placeholder in any letter case.
     */
    protected boolean hasUserId() {
        return this.userId != null && !this.userId.isEmpty() && !this.userId.equalsIgnoreCase("z");
    }

    /**
     * True for debuggable builds or for stores created with sandbox set; otherwise false.
     */
    public boolean isAvailable() {
        if(AppInstaller.isDebuggable) return true;

        if(this.sandbox) return true;

        return false;
    }

    /**
     * Scans the catalogue, not the receipts: the first unconsumed entry whose productType equals
     * product gives true. The value "C####" also matches any unconsumed entry whose isCreditSku
     * holds. Entries disabled through disableSku are consumed and never count.
     */
    public boolean isEntitled(String product) {
        for(int index = 0; index < this.skus.size(); ++index) {
            Sku item = this.skus.get(index);
            if(item.consumed) {
                continue;
            }

            if(item.productType.equals(product)) {
                return true;
            }

            if(!product.equals("C####")) {
                continue;
            }

            if(!item.isCreditSku()) {
                continue;
            }

            return true;
        }

        return false;
    }

    /**
     * A known catalogue entry with a non-empty productType wins. Otherwise the lowercased id is
     * tested against fixed keywords in order and the first match returns. For "Cloud_0750_Pack" no
     * advert or promode test matches, the cloud tests run from the largest amount down, and "0750"
     * gives "C0750". No match gives an empty string.
     */
    protected String categoryOf(String sku) {
        Sku known = this.findSku(sku);
        String adverts = "ADVERTS";
        if(known != null && known.productType != null && !known.productType.isEmpty()) {
            return known.productType;
        }

        sku = sku.toLowerCase();
        if(sku.contains("advert")) {
            return adverts;
        }

        if(sku.contains("promode")) {
            return "PROMODE";
        }

        if(sku.contains("cloud") && (sku.contains("5000"))) {
            return "C5000";
        }

        if(sku.contains("cloud") && (sku.contains("2500"))) {
            return "C2500";
        }

        if(sku.contains("cloud") && (sku.contains("2000"))) {
            return "C2000";
        }

        if(sku.contains("cloud") && (sku.contains("1500"))) {
            return "C1500";
        }

        if(sku.contains("cloud") && (sku.contains("1000"))) {
            return "C1000";
        }

        if(sku.contains("cloud") && (sku.contains("0750"))) {
            return "C0750";
        }

        if(sku.contains("cloud") && (sku.contains("0500"))) {
            return "C0500";
        }

        if(sku.contains("cloud") && (sku.contains("0250"))) {
            return "C0250";
        }

        if(sku.contains("cloud") && (sku.contains("0200"))) {
            return "C0200";
        }

        if(sku.contains("cloud") && (sku.contains("0100"))) {
            return "C0100";
        }

        if(sku.contains("cloud") && (sku.contains("0050"))) {
            return "C0050";
        }

        return "";
    }

    /**
     * Hook for subclasses; by default it ignores the context and hands the sku to purchaseSku.
     */
    protected boolean doPurchase(Context context, String sku) {
        return this.purchaseSku(sku);
    }

    /**
     * success goes into the receipts-done slot only if that slot is empty. It then runs when the
     * receipt fetch finishes or when syncStore fails.
     */
    public synchronized void loadAll(Context context, Runnable success, boolean force) {
        this.storeCallbacks(null, success, null, null, null);
        IapManager.log(this.logPrefix + " load all " + force);
        this.runOnUi(context, new Runnable() {
            @Override
            public void run() {
                BillingStore.this.syncStore(context, force);
            }
        });
    }

    protected abstract void register(Context arg1);

    protected abstract boolean purchaseSku(String arg1);

    protected abstract boolean fetchReceipts(boolean arg1);

    protected abstract boolean fetchSkus(boolean arg1);

    protected abstract boolean fetchUserData(boolean arg1);

    /**
     * Replaces both purchase callbacks. A null or empty sku fails at once on the calling thread.
     * Otherwise the request goes through runOnUi, and a request that cannot be sent also ends as a
     * failed purchase.
     */
    public synchronized void purchase(Context context, String sku, Runnable success, Runnable failure) {
        this.storeCallbacks(null, null, null, success, failure);
        IapManager.log(this.logPrefix + " make purchase " + sku);
        if(sku != null) {
            if(!sku.isEmpty()) {
                this.runOnUi(context, new Runnable() {
                    @Override
                    public void run() {
                        if(!BillingStore.this.doPurchase(context, sku)) {
                            BillingStore.this.finishPurchase(false);
                        }
                    }
                });
                return;
            }
        }

        this.finishPurchase(false);
    }

    /**
     * Creates or updates the receipt for order_id and returns it. A null or empty sku or order_id
     * returns null and changes nothing. A missing token defaults to the user id and a missing
     * title to the current time.
     */
    protected synchronized Sku addReceipt(String order_id, String sku, String title, boolean consumed, String label, String token) {
        if(sku != null && !sku.isEmpty()) {
            if(order_id != null && !order_id.isEmpty()) {
                if(token == null || token.isEmpty()) {
                    token = this.userId;
                }

                if(title == null || title.isEmpty()) {
                    title = AdManager.formatTimestamp(new Date());
                }

                String action = "updated";
                // An existing receipt keeps its sku and productType; only a new one gets them,
                // with productType taken from categoryOf.
                Sku receipt = this.findReceipt(order_id);
                if(receipt == null) {
                    receipt = new Sku();
                    receipt.orderId = order_id;
                    receipt.sku = sku;
                    receipt.productType = this.categoryOf(sku);
                    this.receipts.add(receipt);
                    action = "added";
                }

                // The first usable token is kept: it is written only while the receipt's token is
                // empty, and never as the "z" placeholder.
                if(receipt.token.isEmpty()) {
                    if(token != null) {
                        if(!token.isEmpty()) {
                            if(!token.equalsIgnoreCase("z")) {
                                receipt.token = token;
                            }
                        }
                    }
                }

                // The title is likewise written only once.
                if(receipt.title.isEmpty()) {
                    receipt.title = title;
                }

                // consumed and label are overwritten on every call, so the latest reported cancel
                // state wins.
                receipt.consumed = consumed;
                receipt.label = label;
                receipt.mergeFrom(this.skus);
                String message = this.logPrefix + " " + action + " receipt " + receipt.productType + " , " + (consumed ? "cancelled" : "valid") + " , " + sku + " , " + title + " , " + receipt.orderId + " , " + receipt.currencyCode + " , " + receipt.description + "," + receipt.token;
                IapManager.log(message);
                IapManager.pending = false;
                return receipt;
            }

            return null;
        }

        return null;
    }

    /**
     * Both slots are read and cleared under the shared lock, so each stored callback runs at most
     * once and the one not chosen is discarded. On success the yes callback runs, or the no one if
     * yes is empty; on failure the reverse. The chosen callback runs outside the lock.
     */
    private void runCallbacks(boolean success, int yes, int no) {
        Runnable onYes;
        Runnable onNo;
        synchronized(BillingStore.lock) {
            onYes = this.callbacks[yes];
            onNo = this.callbacks[no];
            this.callbacks[yes] = null;
            this.callbacks[no] = null;
        }

        Runnable chosen = success ? (onYes == null ? onNo : onYes) : (onNo != null ? onNo : onYes);
        IapManager.runSafely(chosen);
    }

    /**
     * Returns true only on the call that registers; later calls and failures return false. A null
     * context is caught and logged like any other failure. A successful call resets loaded and
     * asks IapManager to restore saved receipts.
     */
    private synchronized boolean registerOnce(Context caller) {
        try {
            if(!this.registered) {
                if(caller == null) {
                    throw new Exception("not called with context");
                }

                this.register(caller);
                this.registered = true;
                this.loaded = false;
                IapManager.restoreReceipts();
                return true;
            }
        }
        catch(Exception e) {
            IapManager.log(this.logPrefix + " create (sync) failed: " + e.getMessage());
        }

        return false;
    }

    /**
     * Until one full load has succeeded, this does a loadAll instead of a receipt refresh.
     */
    public synchronized void refreshReceipts(Context context, Runnable success, boolean auto) {
        if(!this.loaded) {
            this.loadAll(context, success, auto);
            return;
        }

        // The callback goes into the receipts-fail slot. On success runCallbacks falls back to it
        // when the done slot is empty, so it normally runs for either outcome.
        this.storeCallbacks(null, null, success, null, null);
        IapManager.log(this.logPrefix + " refresh receipts " + auto);
        this.runOnUi(context, new Runnable() {
            @Override
            public void run() {
                if(!BillingStore.this.fetchReceipts(auto)) {
                    // If the request cannot be sent, the fail slot is run at once, passed as both
                    // choices.
                    BillingStore.this.runCallbacks(false, BillingStore.this.receiptsFailIndex, BillingStore.this.receiptsFailIndex);
                }
            }
        });
    }

    /**
     * Adds the sku to the catalogue when it is new and copies each non-null argument into it; null
     * arguments keep earlier values. Every call clears consumed, so a sku disabled earlier becomes
     * usable again when the store reports it.
     */
    protected synchronized void validateSku(String sku, String title, String description, String price, String currency, Object prod) {
        if(sku != null) {
            if(!sku.isEmpty()) {
                Sku item = this.findSku(sku);
                if(item == null) {
                    item = new Sku();
                    item.sku = sku;
                    item.productType = this.categoryOf(sku);
                    this.skus.add(item);
                }

                if(title != null) {
                    // drop any bracketed part of the store title
                    item.description = title.replaceAll("[(][^)]*[)]", "").trim();
                }

                if(description != null) {
                    item.price = description;
                }

                if(price != null) {
                    item.currencyCode = price;
                }

                if(currency != null) {
                    item.priceText = currency;
                }

                if(prod != null) {
                    item.details = prod;
                }

                item.consumed = false;
                IapManager.log(this.logPrefix + " validated sku " + item.productType + " , " + sku + " , " + price + " , " + title);
            }
        }
    }

    /**
     * Returns false for a null, empty or unknown order id. Otherwise it marks the receipt
     * consumed, so serializeReceipts drops it, and stores mark as its label.
     */
    protected synchronized boolean markPurchaseFailed(String order_id, String mark) {
        if(order_id != null && !order_id.isEmpty()) {
            Sku receipt = this.findReceipt(order_id);
            if(receipt == null) {
                return false;
            }

            receipt.consumed = true;
            receipt.label = mark;
            IapManager.log(this.logPrefix + " purchase failed " + receipt.productType + " , " + receipt.sku + " , " + receipt.currencyCode + " , " + receipt.description);
            return true;
        }

        return false;
    }

    /**
     * Unknown skus are ignored; a disabled entry stays in the list as consumed, so isEntitled
     * skips it until validateSku clears the flag.
     */
    protected synchronized void disableSku(String sku) {
        Sku item = this.findSku(sku);
        if(item != null) {
            IapManager.log(this.logPrefix + " disabled sku " + sku);
            item.consumed = true;
        }
    }

    /**
     * With an Activity the action goes through runOnUiThread, which runs it at once when already
     * on the UI thread and posts it otherwise. With a null or non-Activity context it runs
     * synchronously on the caller's thread.
     */
    private void runOnUi(Context context, Runnable action) {
        if(context != null) {
            if((((context instanceof Activity)))) {
                ((Activity)context).runOnUiThread(action);
                return;
            }
        }

        action.run();
    }

    /**
     * Does nothing once registered, not even storing callbacks. success takes the init slot and
     * failure the receipts-done slot, each only if empty. Registration and a forced sync then run
     * through runOnUi.
     */
    public synchronized void start2(Context context, Runnable success, Runnable failure) {
        if(this.registered) {
            return;
        }

        this.storeCallbacks(success, failure, null, null, null);
        this.runOnUi(context, new Runnable() {
            @Override
            public void run() {
                BillingStore.this.registerOnce(context);
                BillingStore.this.syncStore(context, true);
            }
        });
    }

    /**
     * The first two slots are filled only while empty, so a callback already waiting there is
     * kept. The other three are overwritten by any non-null argument, and null arguments leave
     * their slot unchanged.
     */
    private void storeCallbacks(Runnable callback_success, Runnable callback_failure, Runnable callback_receipt_failure, Runnable callback_purchase_success, Runnable callback_purchase_failure) {
        synchronized(BillingStore.lock) {
            if(callback_success != null && this.callbacks[this.initIndex] == null) {
                this.callbacks[this.initIndex] = callback_success;
            }

            if(callback_failure != null && this.callbacks[this.receiptsDoneIndex] == null) {
                this.callbacks[this.receiptsDoneIndex] = callback_failure;
            }

            if(callback_receipt_failure != null) {
                this.callbacks[this.receiptsFailIndex] = callback_receipt_failure;
            }

            if(callback_purchase_success != null) {
                this.callbacks[this.purchaseDoneIndex] = callback_purchase_success;
            }

            if(callback_purchase_failure != null) {
                this.callbacks[this.purchaseFailIndex] = callback_purchase_failure;
            }
        }
    }

    /**
     * auto is passed as force to each request. All three requests are sent even after one fails,
     * and loaded becomes true only when every one was sent. If registration or any request fails,
     * the receipts-done slot runs once.
     */
    private synchronized void syncStore(Context caller, boolean auto) {
        boolean ok = this.registered ? true : this.registerOnce(caller);
        if(ok) {
            if(!this.fetchUserData(auto)) {
                ok = false;
            }

            if(!this.fetchSkus(auto)) {
                ok = false;
            }

            // receipts are forced until a first complete load has succeeded
            if(!this.fetchReceipts(auto || !this.loaded)) {
                ok = false;
            }

            this.loaded = ok;
        }

        if(!ok) {
            this.runCallbacks(false, this.receiptsDoneIndex, this.receiptsDoneIndex);
        }
    }

    protected boolean isPurchaseAllowed(String sku) {
        return true;
    }

    /**
     * A null, empty or "z" id leaves the current user id unchanged; receipts without a token then
     * take whatever user id is current.
     */
    protected synchronized void setUserInfo(String uid, String marketplace) {
        if(uid != null && !uid.isEmpty() && !uid.equalsIgnoreCase("z")) {
            this.userId = uid;
        }

        if(marketplace != null) {
            marketplace.isEmpty();
        }

        this.applyUserId();
        IapManager.log(this.logPrefix + " user info " + uid + "/" + marketplace);
    }
}

/*
 * Connects the shared BillingStore bookkeeping to the Amazon in-app purchasing service. The fetch
 * and purchase methods only send requests through PurchasingService and return whether a request
 * could be sent. Results arrive later on the PurchasingHandler listener. It copies product data,
 * receipts and user info into the inherited state, then calls finishSkuUpdate, finishPurchase,
 * finishReceipts or onInitialised to run the waiting callbacks. Every request method checks the
 * inherited registered flag first and fails with a logged error until BillingStore has set it.
 */
package app.ads;

import android.content.Context;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.List;
import java.util.Map;
import java.util.Set;

class AmazonStore extends BillingStore {
    /**
     * Receives the asynchronous answers to the PurchasingService requests. Each handler reads the
     * request status by its ordinal and treats ordinal 0 as the successful case. It ends by
     * reporting one boolean to the matching BillingStore finish method.
     */
    public class PurchasingHandler implements PurchasingListener {
        @Override
        public void onProductDataResponse(ProductDataResponse response) {
            Enum status = response.getRequestStatus();
            IapManager.log(AmazonStore.this.logPrefix + " sku products response " + status.toString());
            boolean success = false;
            // Only a successful response touches the catalogue; any other status goes straight to
            // finishSkuUpdate(false).
            if(status.ordinal() == 0) {
                Map<String, Product> product_map = response.getProductData();
                Set<String> sku_set = product_map.keySet();
                IapManager.log(AmazonStore.this.logPrefix + " sku products skus * " + sku_set.size());
                for(Object item : sku_set) {
                    Product product = product_map.get(((String)item));
                    // validateSku adds the sku when it is new; the last argument is null, so any
                    // details already stored for that sku are kept.
                    AmazonStore.this.validateSku(product.getSku(), product.getTitle(), product.getDescription(), product.getPrice(), product.getSmallIconUrl(), null);
                }

                Set<String> unavailable = response.getUnavailableSkus();
                IapManager.log(AmazonStore.this.logPrefix + " sku products unavailable * " + unavailable.size());
                for(Object item1 : unavailable) {
                    // Skus the store reports as unavailable are marked consumed, which makes
                    // isEntitled skip them until a later validateSku clears the flag.
                    AmazonStore.this.disableSku(((String)item1));
                }

                success = true;
            }

            AmazonStore.this.finishSkuUpdate(success);
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse response) {
            Receipt receipt = response.getReceipt();
            Enum status = response.getRequestStatus();
            IapManager.log(AmazonStore.this.logPrefix + " make purchase response " + status.toString());
            boolean success = false;
            // The outcome is chosen by the status ordinal; only ordinals 0 and 3 can report
            // success, and any ordinal not listed leaves success false.
            switch(status.ordinal()) {
                case 0: {
                    // User info is set before storing the receipt so that addReceipt fills the
                    // receipt's empty token from the new user id.
                    AmazonStore.this.setUserInfo(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                    AmazonStore.this.storeReceipt(receipt);
                    // success follows the fulfillment call: if notifyFulfillment throws, the
                    // receipt is still stored but the purchase is reported as failed.
                    success = AmazonStore.this.fulfill(receipt.getReceiptId());
                    break;
                }
                case 1: 
                case 4: {
                    // The label for the failed order is the formatted cancel date, or the purchase
                    // date when that gives a null or empty string.
                    String date = AdManager.formatTimestamp(receipt.getCancelDate());
                    if(date == null || date.isEmpty()) {
                        date = AdManager.formatTimestamp(receipt.getPurchaseDate());
                    }

                    // Only an order already in the receipts list is marked; an unknown receipt id
                    // changes nothing.
                    AmazonStore.this.markPurchaseFailed(receipt.getReceiptId(), date);
                    break;
                }
                case 2: {
                    // This outcome disables the sku in the catalogue instead of touching any
                    // receipt.
                    AmazonStore.this.disableSku(receipt.getSku());
                    break;
                }
                case 3: {
                    // the receipt is kept and fulfilled again; the purchase counts as successful either way
                    AmazonStore.this.storeReceipt(receipt);
                    AmazonStore.this.fulfill(receipt.getReceiptId());
                    success = true;
                    break;
                }
                default: {
                    break;
                }
            }

            // Runs once per response whatever the ordinal, so the purchase callbacks stored by
            // purchase are always used up.
            AmazonStore.this.finishPurchase(success);
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
            Enum status = response.getRequestStatus();
            IapManager.log(AmazonStore.this.logPrefix + " receipts response " + status.toString());
            boolean success = false;
            if(status.ordinal() == 0) {
                AmazonStore.this.setUserInfo(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                List<Receipt> receipt_list = response.getReceipts();
                IapManager.log(AmazonStore.this.logPrefix + " receipts * " + receipt_list.size());
                for(Object item : receipt_list) {
                    Receipt receipt = (Receipt)item;
                    // Receipts are merged by receipt id, so repeated pages or repeated refreshes
                    // update existing entries instead of duplicating them.
                    AmazonStore.this.storeReceipt(receipt);
                }

                // When more pages exist, a further non-forced request is sent and the handler
                // returns without finishing, so finishReceipts runs once after the last page. If
                // that request cannot be sent, the receipts received so far are finished as a
                // success.
                if(response.hasMore()) {
                    IapManager.log(AmazonStore.this.logPrefix + " more receipts");
                    if(AmazonStore.this.fetchReceipts(false)) {
                        return;
                    }
                }

                success = true;
            }

            AmazonStore.this.finishReceipts(success);
        }

        @Override
        public void onUserDataResponse(UserDataResponse response) {
            Enum status = response.getRequestStatus();
            IapManager.log(AmazonStore.this.logPrefix + " user info response " + status.toString());
            boolean success = false;
            if(status.ordinal() == 0) {
                AmazonStore.this.setUserInfo(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                success = true;
            }

            // The user-data answer completes initialisation: it runs the init callback stored by
            // start2 whether or not the request succeeded.
            AmazonStore.this.onInitialised(success);
        }
    }

    /**
     * Single listener handed to PurchasingService at registration, so every response reaches this
     * store instance.
     */
    PurchasingHandler listener;

    /**
     * Store id 1 with sandbox set, so isAvailable returns true for this store in any build.
     */
    public AmazonStore() {
        super(1, "AA", true);
        this.listener = new PurchasingHandler();
    }

    /**
     * Reports the receipt as delivered; returns false only when the call throws, so callers can
     * report the purchase as failed.
     */
    private boolean fulfill(String receiptId) {
        boolean fulfilled;
        try {
            IapManager.log(this.logPrefix + " calling fulfill");
            PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
            fulfilled = true;
        }
        catch(Exception e) {
            IapManager.log(this.logPrefix + " fulfill purchase call error: " + e.getMessage());
            fulfilled = false;
        }

        return fulfilled;
    }

    /**
     * Maps a receipt onto addReceipt: the formatted purchase date becomes the title, isCanceled
     * becomes consumed and the formatted cancel date becomes the label. The empty token makes
     * addReceipt use the current user id.
     */
    private void storeReceipt(Receipt receipt) {
        this.addReceipt(receipt.getReceiptId(), receipt.getSku(), AdManager.formatTimestamp(receipt.getPurchaseDate()), receipt.isCanceled(), AdManager.formatTimestamp(receipt.getCancelDate()), "");
    }

    @Override
    protected boolean fetchReceipts(boolean force) {
        try {
            if(!this.registered) {
                throw new Exception("not registered");
            }

            IapManager.log(this.logPrefix + " calling get receipts" + (force ? " forced" : ""));
            PurchasingService.getPurchaseUpdates(force);
            return true;
        }
        catch(Exception e) {
            IapManager.log(this.logPrefix + " get receipts call error: " + e.getMessage());
            return false;
        }
    }

    @Override
    protected boolean fetchSkus(boolean force) {
        try {
            if(!this.registered) {
                throw new Exception("not registered");
            }

            // Collects the distinct sku ids already in the catalogue; only those are requested, so
            // the list must be filled beforehand. force is not used here.
            android.support.v4.util.ArraySet<String> skuIds = new android.support.v4.util.ArraySet<>(0);
            for(int index = 0; index < this.skus.size(); ++index) {
                String sku = this.skus.get(index).sku;
                if(!skuIds.contains(sku)) {
                    skuIds.add(sku);
                }
            }

            // An empty catalogue sends nothing and returns false, which syncStore counts as a
            // failed load.
            if(!skuIds.isEmpty()) {
                IapManager.log(this.logPrefix + " calling get skus");
                PurchasingService.getProductData(skuIds);
                return true;
            }

            IapManager.log(this.logPrefix + " no skus present to get products");
        }
        catch(Exception e) {
            IapManager.log(this.logPrefix + " get skus call error: " + e.getMessage());
        }

        return false;
    }

    @Override
    protected boolean fetchUserData(boolean force) {
        try {
            if(!this.registered) {
                throw new Exception("not registered");
            }

            IapManager.log(this.logPrefix + " calling user info");
            // Without force, the request is sent only once a user id is known; otherwise it
            // returns false and syncStore treats the load as failed.
            if(this.userId.isEmpty() && !force) {
                return false;
            }

            PurchasingService.getUserData();
            return true;
        }
        catch(Exception e) {
            IapManager.log(this.logPrefix + " get user data call error: " + e.getMessage());
            return false;
        }
    }

    @Override
    protected boolean isPurchaseAllowed(String sku) {
        return true;
    }

    @Override
    protected boolean purchaseSku(String sku) {
        try {
            if(!this.registered) {
                throw new Exception("not registered");
            }

            // The sku must already be in the catalogue, matched ignoring case; an unknown sku
            // returns false, and the caller then finishes the purchase as failed.
            if(this.findSku(sku) == null) {
                return false;
            }

            // true only means the request was sent; the outcome arrives in onPurchaseResponse.
            PurchasingService.purchase(sku);
            return true;
        }
        catch(Exception e) {
            IapManager.log(this.logPrefix + " make purchase call error: " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void register(Context context) {
        try {
            // The listener is registered only while the store is not yet registered; the
            // registered flag itself is set by BillingStore.registerOnce after this returns.
            if(!this.registered) {
                PurchasingService.registerListener(context, this.listener);
                this.loaded = false;
                IapManager.log(this.logPrefix + " created " + "2" + "." + "0" + "." + "7" + "6" + "." + "4 " + PurchasingService.IS_SANDBOX_MODE);
            }
        }
        catch(Exception e) {
            IapManager.log(this.logPrefix + " create failed: " + e.getMessage());
        }
    }
}

// Stand-in for Amazon In-App Purchasing's PurchasingService: answers unpaid (FAILED); only a test may call setPaidForTest(sku) to mark a sku paid.
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestStatus;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PurchasingService {
    public static final boolean IS_SANDBOX_MODE = true;
    private static final Set<String> paidSkus = new HashSet<>();
    private static final UserData userData = new UserData("", "");
    private static PurchasingListener listener;

    public static synchronized void setPaidForTest(String sku) {
        paidSkus.add(sku);
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /**
     * This answers at once on the caller's thread and returns nothing, where the SDK returns a
     * RequestId and answers later.
     */
    public static void getUserData() {
        listener.onUserDataResponse(new UserDataResponse(RequestStatus.SUCCESSFUL, userData));
    }

    public static void getProductData(Set<String> skus) {
        Map<String, Product> products = new HashMap<>();
        for (String sku : skus)
            products.put(sku, new Product(sku));
        listener.onProductDataResponse(new ProductDataResponse(RequestStatus.SUCCESSFUL, products, new HashSet<String>()));
    }

    /**
     * The reset flag is ignored, so every paid sku comes back on each call.
     */
    public static void getPurchaseUpdates(boolean reset) {
        List<Receipt> receipts = new ArrayList<>();
        synchronized (PurchasingService.class) {
            for (String sku : paidSkus)
                receipts.add(new Receipt(sku));
        }
        listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(RequestStatus.SUCCESSFUL, userData, receipts));
    }

    public static void purchase(String sku) {
        boolean paid;
        synchronized (PurchasingService.class) {
            paid = paidSkus.contains(sku);
        }
        listener.onPurchaseResponse(new PurchaseResponse(paid ? RequestStatus.SUCCESSFUL : RequestStatus.FAILED, userData, new Receipt(sku)));
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }
}

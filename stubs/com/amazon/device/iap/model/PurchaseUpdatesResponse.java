// Stand-in for Amazon In-App Purchasing's PurchaseUpdatesResponse; everything comes in one page.
package com.amazon.device.iap.model;

import java.util.List;

/**
 * Unlike Amazon's class, hasMore is fixed false and there is no getRequestId.
 */
public class PurchaseUpdatesResponse {
    private final RequestStatus requestStatus;
    private final UserData userData;
    private final List<Receipt> receipts;

    public PurchaseUpdatesResponse(RequestStatus requestStatus, UserData userData, List<Receipt> receipts) {
        this.requestStatus = requestStatus;
        this.userData = userData;
        this.receipts = receipts;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }

    public boolean hasMore() {
        return false;
    }
}

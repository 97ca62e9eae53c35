// Stand-in for Amazon In-App Purchasing's PurchaseResponse; it always carries a receipt.
package com.amazon.device.iap.model;

/**
 * Unlike Amazon's class, it has no getRequestId or nested RequestStatus.
 */
public class PurchaseResponse {
    private final RequestStatus requestStatus;
    private final UserData userData;
    private final Receipt receipt;

    public PurchaseResponse(RequestStatus requestStatus, UserData userData, Receipt receipt) {
        this.requestStatus = requestStatus;
        this.userData = userData;
        this.receipt = receipt;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }

    public Receipt getReceipt() {
        return receipt;
    }
}

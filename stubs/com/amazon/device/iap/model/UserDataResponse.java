// Stand-in for Amazon In-App Purchasing's UserDataResponse.
package com.amazon.device.iap.model;

/**
 * Unlike Amazon's class, it has no getRequestId.
 */
public class UserDataResponse {
    private final RequestStatus requestStatus;
    private final UserData userData;

    public UserDataResponse(RequestStatus requestStatus, UserData userData) {
        this.requestStatus = requestStatus;
        this.userData = userData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }
}

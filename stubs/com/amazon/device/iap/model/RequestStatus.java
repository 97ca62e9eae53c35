// Stand-in for the request status of Amazon In-App Purchasing responses; the code reads the ordinals.
package com.amazon.device.iap.model;

public enum RequestStatus {
    SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED
}

// Stand-in for Google's consent SDK (com.google.ads.consent.ConsentStatus).
package com.google.ads.consent;

/**
 * Three consent states, with UNKNOWN first.
 */
public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}

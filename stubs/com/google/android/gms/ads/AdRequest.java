/*
 * Stand-in for Google Mobile Ads' AdRequest (the ads library is not part of this build): a request
 * that carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
    AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

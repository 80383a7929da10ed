// Stand-in for Google Mobile Ads' AdRequest (the SDK isn't served here): an ad request, built by its Builder.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        /** Extras for a mediation adapter (such as AdMobAdapter's "collapsible"); no network here reads them. */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, android.os.Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

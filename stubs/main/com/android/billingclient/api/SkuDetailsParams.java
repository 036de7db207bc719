/* Stand-in for Play Billing Library 3.x and the Play store: see README. */
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    List<String> skusList;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            params.skusList = skusList;
            return this;
        }

        /** Only in-app products are sold. */
        public Builder setType(String type) {
            // The type is dropped; the library queries products of the type given.
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}

// Stand-in for Google Play Billing's AcknowledgePurchaseParams (com.android.billingclient:billing, not served on
// Maven Central), under the name the code imports it by (billing.AckParams).
package billing;

public final class AckParams {
    private final String purchaseToken;

    private AckParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AckParams build() {
            if (purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            return new AckParams(purchaseToken);
        }
    }
}

/*
 * Immutable price value pairing a currency code, a numeric amount and the store's display string,
 * with equality, hashing and text form covering all three fields.
 */
package com.server.auditor.ssh.client.billing;

import kotlin.jvm.internal.Intrinsics;

public final class BillingPrice {
    private final String currencyCode;
    private final double price;
    private final String formattedPrice;

    public BillingPrice(String currencyCode, double price, String formattedPrice) {
        this.currencyCode = currencyCode;
        this.price = price;
        this.formattedPrice = formattedPrice;
    }

    public final String getCurrencyCode() {
        return currencyCode;
    }

    public final double getPrice() {
        return price;
    }

    @Override
    public boolean equals(Object o) {
        // The same reference returns true at once; otherwise the other object must be a
        // BillingPrice whose fields all match.
        if (this != o) {
            if (o instanceof BillingPrice) {
                BillingPrice billingPrice = (BillingPrice) o;
                // Double.compare is used rather than == so NaN equals NaN and 0.0 differs from
                // -0.0, which keeps equals consistent with the bit-based hash below.
                if (Intrinsics.areEqual(this.currencyCode, billingPrice.currencyCode) &&
                        Double.compare(this.price, billingPrice.price) == 0 &&
                        Intrinsics.areEqual(this.formattedPrice, billingPrice.formattedPrice)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String currencyCode = this.currencyCode;
        // A null string contributes 0 to the hash.
        int result = currencyCode != null ? currencyCode.hashCode() : 0;

        long price = Double.doubleToLongBits(this.price);
        // Folds the double's 64 bits into an int by XORing the high and low halves, the same
        // scheme Double.hashCode uses.
        result = result * 31 + (int) (price ^ (price >>> 32));

        String formattedPrice = this.formattedPrice;
        result = result * 31 + (formattedPrice != null ? formattedPrice.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BillingPrice(currencyCode=" + this.currencyCode + ", price=" + this.price +
                ", formattedPrice=" + this.formattedPrice + ")";
    }
}

// Stand-in for the in-app billing client's SkuDetails: the listing of one item, here only its
// price text.
package com.belnevo.toucher.checker;

public class SkuDetails {
    private final String price;

    SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}

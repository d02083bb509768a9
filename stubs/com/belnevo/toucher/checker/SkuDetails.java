// Stand-in for the in-app billing client's SkuDetails: the listing of one item, here only its
// price text. The Inventory stand-in holds none.
package com.belnevo.toucher.checker;

public class SkuDetails {
    private String price;

    public String getPrice() {
        return price;
    }
}

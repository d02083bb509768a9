// Stand-in for the in-app billing client's Purchase: an owned item and the payload it was bought
// with. The billing stand-in never makes one; only tests do.
package com.belnevo.toucher.checker;

public class Purchase {
    private final String sku;
    private final String developerPayload;

    public Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}

// Stand-in for the in-app billing client's IabResult: a response code (0 = success).
package com.belnevo.toucher.checker;

public class IabResult {
    private final int response;

    public IabResult(int response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return response == IabHelper.RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}

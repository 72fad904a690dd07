package com.telvator.bfglib.bfgpurchase;

/**
 * The outcome of an in-app billing operation: a response code (0 is success; the store's codes
 * are positive, the helper's own are negative) and a message.
 */
public class IabResult {
    private int mResponse;
    private String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message + " (response: " + response + ")";
    }

    public int getResponse() { return mResponse; }

    public String getMessage() { return mMessage; }

    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }

    public boolean isFailure() { return !isSuccess(); }

    public String toString() { return "IabResult: " + mMessage; }
}

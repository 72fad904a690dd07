// Stand-in for the Facebook Android SDK 4.x's FacebookCallback (a sign-in service's SDK, not rebuilt).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}

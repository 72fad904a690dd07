// Stand-in for the Facebook Android SDK 4.x's AppInviteDialog (a sign-in service's SDK, not rebuilt):
// show() sends the invite as a user who confirms would, and the registered callback gets success.
// The contents shown are kept in memory for tests to read.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppInviteDialog {
    private static final List<AppInviteContent> sShown = Collections.synchronizedList(new ArrayList<AppInviteContent>());

    private FacebookCallback<Result> callback;

    public AppInviteDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(AppInviteContent content) {
        sShown.add(content);
        if (callback != null) {
            callback.onSuccess(new Result());
        }
    }

    public static List<AppInviteContent> getShown() {
        return sShown;
    }

    public static final class Result {
        Result() {
        }
    }
}

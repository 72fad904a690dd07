// Stand-in for the Facebook Android SDK 4.x's CallbackManager (a sign-in service's SDK, not rebuilt):
// the stand-in's login and dialogs answer their callbacks directly and start no activity, so no
// activity result is ever theirs.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}

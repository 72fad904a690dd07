// Stand-in for the Facebook Android SDK 4.x's ImageRequest (a sign-in service's SDK, not rebuilt):
// the Graph address of a user's profile picture at a size.
package com.facebook.internal;

import android.net.Uri;

public class ImageRequest {
    public static Uri getProfilePictureUri(String userId, int width, int height) {
        Uri.Builder builder = Uri.parse("https://graph.facebook.com").buildUpon().appendPath(userId).appendPath("picture");
        if (height > 0) {
            builder.appendQueryParameter("height", String.valueOf(height));
        }
        if (width > 0) {
            builder.appendQueryParameter("width", String.valueOf(width));
        }
        return builder.build();
    }
}

/*
 * Builds a container widget, and a tap on it opens the system picker for images through the scene
 * context. The scene has to forward its activity results to onActivityResult, which copies the
 * picked image into the app cache and hands the file path to the listener. Uploading is a separate
 * step: uploadPhoto passes a path to RaveUsers. setSceneContext must be called before a tap or a
 * result arrives, because both read mSceneContext rather than the context passed to createView.
 */
package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.core.RaveUsers;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The profile picture with a tap that picks a new photo; the photo is uploaded on save.
 */
public class EditProfilePictureWidget extends AbsPWidgetBuilder {
    public static final String PEGASUS_XML_TAG_NAME = "edit-profile-picture-widget";
    /**
     * Matched in onActivityResult so that results of other requests are ignored.
     */
    public static final int PICK_PHOTO_REQUEST_CODE = 0x5e1;

    public interface ProfilePictureListener {
        void onError(RaveException e);

        void profilePictureSelected(String photoPath);
    }

    private RaveSceneContext mSceneContext;
    private ProfilePictureListener mListener;

    @Override
    protected View createView(RaveSceneContext sceneContext) {
        View view = super.createView(sceneContext);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                mSceneContext.startActivityForResult(pick, PICK_PHOTO_REQUEST_CODE);
            }
        });
        return view;
    }

    public void setSceneContext(RaveSceneContext sceneContext) {
        mSceneContext = sceneContext;
    }

    public void setListener(ProfilePictureListener listener) {
        mListener = listener;
    }

    public void uploadPhoto(String localPath, RaveCompletionListener listener) {
        RaveUsers.pushProfilePicture(localPath, listener);
    }

    /** A picked photo is copied to a local file, whose path goes to the listener. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, another request code, or a result without a content URI returns
        // without calling the listener.
        if (requestCode != PICK_PHOTO_REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        try {
            // Every pick overwrites this one cache file, so the path handed out is always the same
            // and holds only the latest photo.
            File photo = new File(mSceneContext.getContext().getCacheDir(), "profile_picture.jpg");
            InputStream in = mSceneContext.getContext().getContentResolver().openInputStream(uri);
            try {
                OutputStream out = new FileOutputStream(photo);
                try {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until read stops returning data; the nested finally
                    // blocks close the output and then the input, even when a read or write
                    // throws.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (mListener != null) {
                mListener.profilePictureSelected(photo.getAbsolutePath());
            }
        } catch (Exception e) {
            // Failures while opening or copying reach the listener as RaveException; with no
            // listener set they are dropped.
            if (mListener != null) {
                mListener.onError(new RaveException(e));
            }
        }
    }
}

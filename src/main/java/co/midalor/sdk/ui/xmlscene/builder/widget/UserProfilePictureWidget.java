/*
 * Builds an image view and, when given a user, loads that user's picture URL into it through the
 * scene pack's picture loader.
 */
package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.view.View;
import android.widget.ImageView;

import co.midalor.bigfishscenepack.BigFishProfilePictureLoader;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.core.RaveUser;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

/** Shows a user's profile picture. */
public class UserProfilePictureWidget extends AbsPWidgetBuilder {
    public static final String PEGASUS_XML_TAG_NAME = "user-profile-picture-widget";

    private ImageView mImageView;

    @Override
    protected View createView(RaveSceneContext sceneContext) {
        mImageView = new ImageView(sceneContext.getContext());
        return mImageView;
    }

    /**
     * Must follow build, since it uses mImageView; a RaveException from the loader is logged, not
     * rethrown.
     */
    public void setUser(RaveUser user) {
        try {
            new BigFishProfilePictureLoader(mImageView.getContext(), mImageView).loadProfilePicture(user.getPictureURL());
        } catch (RaveException e) {
            RaveLog.e("UserProfilePictureWidget", "Unable to load the picture", e);
        }
    }
}

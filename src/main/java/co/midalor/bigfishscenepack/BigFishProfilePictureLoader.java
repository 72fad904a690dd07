package co.midalor.bigfishscenepack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;

import com.telvator.bfglib.bfgManager;
import com.facebook.internal.ImageRequest;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

/**
 * The url, bitmap, pixel size and Facebook id are static, so all loaders share one cache.
 */
public class BigFishProfilePictureLoader {
	private static final int DEFAULT_IMAGE_SIZE = 100; //in dp
	/**
	 * Zero means "not computed yet". setImageSize changes it for every loader.
	 */
	private static int sFixedSizeInPixels = 0; //in pixels, can be set

	private final Context mContext;
	private final ImageView mProfilePictureView;
	private static String sImageUrl;

	/**
	 * cache photo bitmap
	 */
	private static Bitmap sProfilePictureBitmap;
	private class BigFishImageCircleTransform implements Transformation {
		private static final String BFG_IMAGE_TRANSFORM_KEY = "rounded_profile_pic";

		// return unique key as identifier for this transformation
		public String key() {
			return BFG_IMAGE_TRANSFORM_KEY;
		}

		// return transformed bitmap
		public Bitmap transform(Bitmap source) {
			// crop center image from given bitmap
			int size = Math.min(source.getWidth(), source.getHeight());

			// Centre crop to a square. For a 200x120 source, size is 120, x is 40 and y is 0.
			int x = (source.getWidth() - size) / 2;
			int y = (source.getHeight() - size) / 2;

			Bitmap circle = Bitmap.createBitmap(source, x, y, size, size);
			// createBitmap may return the source itself when the crop covers it all. Recycling it
			// then would free the pixels still needed below.
			if (circle != source) {
				source.recycle();
			}

			Bitmap output = Bitmap.createBitmap(size, size, source.getConfig());

			Canvas canvas = new Canvas(output);
			Paint paint = new Paint();
			BitmapShader shader = new BitmapShader(circle, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			paint.setShader(shader);
			paint.setAntiAlias(true);

			// Drawing a circle of radius size/2 centred in the square leaves the corners
			// unpainted.
			float radius = size / 2f;
			canvas.drawCircle(radius, radius, radius, paint);

			// release cropped bitmap image
			circle.recycle();

			return output;
		}
	}

	private int computefixedSizeInPixels(int size) {
		// Converts dp to pixels, truncating. For example, 100 dp at density 2.0 gives 200 px.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size,
				mContext.getResources().getDisplayMetrics());
	}

	private int getFixedImageSize() {
		if (0 == sFixedSizeInPixels) {
			sFixedSizeInPixels = computefixedSizeInPixels(DEFAULT_IMAGE_SIZE);
		}
		return sFixedSizeInPixels;
	}

	/**
	 * sets the desired fixed image size
	 * @param fixedSize = size in dp
	 */
	public void setImageSize(int fixedSize) {
		sFixedSizeInPixels = computefixedSizeInPixels(fixedSize);
	}

	public BigFishProfilePictureLoader(Context context, ImageView profilePictureView) {
		mContext = context;
		mProfilePictureView = profilePictureView;
	}

	/**
	 * crops a bitmap to a circular area without Picasso
	 * @param bitmap = source bitmap
	 * @return = bitmap cropped to a circular area
	 */
	private static Bitmap getRoundedBitmap(Bitmap bitmap) {

		// Pixels of the bitmap are kept only inside the oval drawn first (SRC_IN). A non-square
		// bitmap gives an ellipse.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
				.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias( true );
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawOval(rectF, paint);

		paint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	private void displayImageUsingPicasso(final Context context, final String url, final int width, final int height) {
		Target target = new Target() {
		@Override
		public void onBitmapFailed(Drawable errorDrawable) { }
		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) { }
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		    if (null != bitmap) {
				// Stored so a later call with the same url can reuse it without loading again.
				sProfilePictureBitmap = bitmap;
		    	mProfilePictureView.setImageBitmap(sProfilePictureBitmap);
		    }
		  }
		};

		// Picasso keeps only a weak reference to its target, and callers drop the loader, so the view holds it.
		mProfilePictureView.setTag(target);
		bfgManager.postRunnable(new Runnable() {
			@Override
			public void run() {
				Picasso.with(context)
						.load(url)
						.resize(width, height)
						.centerCrop()
						.transform(new BigFishImageCircleTransform())
						.into(target);
			}
		});
	}

	/**
	 * load an image from a url
	 * @param url url reference of image
	 * @throws RaveException
	 */
	public void loadProfilePicture(String url) throws RaveException {

		if (null == mProfilePictureView) {
			throw new RaveException("Profile picture holder not found");
		} else {
			// if previously loaded and cached, we take it
			if (!TextUtils.isEmpty(sImageUrl) && !TextUtils.isEmpty(url) &&
					(sImageUrl.equalsIgnoreCase(url)) && (sProfilePictureBitmap != null)) {
				mProfilePictureView.setImageBitmap(sProfilePictureBitmap);
			} else if (null != url) {

				// set the size
				int width;
				// A view that has not been laid out reports 0, so the fixed size is used instead.
				if (0 != mProfilePictureView.getWidth()) {
					width = mProfilePictureView.getWidth();
				} else {
					width = getFixedImageSize();
				}

				int height;
				if (0 != mProfilePictureView.getHeight()) {
					height = mProfilePictureView.getHeight();
				} else {
					height = getFixedImageSize();
				}

				mProfilePictureView.setVisibility(View.VISIBLE);
				Uri uri = Uri.parse(url);

				//
				// for FB photos we use a different API to get the photo
				//
				if (uri.getAuthority().toLowerCase().contains("facebook.com")) {

					// The url is rebuilt only when the Facebook id differs from the last one seen;
					// otherwise the given url is loaded as is.
					String userId = MidaLor.getCurrentUser().getFacebookId();

					// only rebuild the url when the Facebook id has changed
					if (null != userId && ((!(userId.equals(sCurrentFacebookId))))) {
						sCurrentFacebookId = userId;
						url = ImageRequest.getProfilePictureUri(userId, width, height).toString();
					}
				}

				displayImageUsingPicasso(mContext, url, width, height);
				// This records the url actually requested, which for Facebook may be the rebuilt
				// one.
				sImageUrl = url;
			} else {
				// A null url clears the cached url, so the next call cannot match it.
				sImageUrl = null;
			}
		}
	}

	/**
	 * for FB photo request
	 */
	private static String sCurrentFacebookId = null;
}

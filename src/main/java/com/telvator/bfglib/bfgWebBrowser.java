/*
 * Shows a URL in a full-screen WebView below a back button, with a logo overlay and a pulsing
 * loading label until the page finishes. onCreate builds the layout in code and starts a Handler
 * poll, with the activity itself as the Runnable, that checks page progress every 500 ms. Once
 * progress reaches 100 it waits one animation period, then fades out the overlay and the label.
 * onAnimationEnd hides each view when its final fade ends, and until then alternates the label
 * between fading out and in. The app is paused while the browser is shown and resumed in
 * onDestroy, and the nested WebViewClient loads each clicked link in this same WebView.
 */
package com.telvator.bfglib;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvator.bfglib.bfgutils.GradientRelativeLayout;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

@SuppressLint("SetJavaScriptEnabled")
public class bfgWebBrowser extends bfgActivity implements View.OnClickListener, Runnable, Animation.AnimationListener
{
	/**
	 * The URL to display in the browser
	 */
	public static final String START_URL_EXTRA_KEY = "startURL";
	public static final String TAG = "bfgWebBrowser";

	/**
	 * View IDs; BACK_BTN is the anchor for the RelativeLayout BELOW rules.
	 */
	private static final int BACK_BTN = 5000;
	private static final int WEB_VIEW = 5001;
	private static final int TEXT_DPI_SIZE = 26;
	/**
	 * Length in ms of each fade, and also the delay between the page reaching 100 and the final
	 * fades starting.
	 */
	private static final int kAnimTime = 1000;
	/**
	 * Extra left padding for the back button, indexed by the screen resolution type, which must be
	 * 0 to 3.
	 */
	private static final int[] kBackButtonLeftPadding = {12,26,26,22};

	private RelativeLayout mRootLayout;
	private WebView mWebView;
	private String mStartPage;
	private String mUrl;
	private Handler mBrowserHandler;
	private bfgWebViewClient mWebViewClient;
	private Button mBackBtn;
	private ImageView mLoadingImage;
	private TextView mLoadingText;
	private AlphaAnimation mAnimImage;
	private AlphaAnimation mAnimText;
	/**
	 * Switches run() from polling progress to starting the final fades.
	 */
	private boolean mDismissLoading;
	private GradientRelativeLayout mLoadingBG;
	/**
	 * Direction of the current label pulse, true while fading out.
	 */
	private boolean mTextFadeOut;
	/**
	 * Set when the final label fade starts, so pending pulse steps stop.
	 */
	private boolean mFinalTextAnim;

	/**
	 * Loads the link in this WebView and returns true, so the WebView does not also handle it
	 * itself.
	 */
	public boolean handleWebClientUrl(String url)
	{
		mWebView.loadUrl(url);
		return true;
	}

	/**
	 * When the overlay fade ends, it hides the logo image, or the gradient background when there
	 * is no image. For the label, a final fade hides it. Otherwise the direction flips and the
	 * next pulse is posted rather than started here. Example: the first pulse fades from 1 to 0,
	 * so the next runs from 0 to 1, then from 1 to 0 again.
	 */
	@Override
	public void onAnimationEnd(Animation animation)
	{
		if (animation == mAnimImage)
		{
			mAnimImage.reset();
			if(mLoadingImage != null)
			{
				mLoadingImage.setAnimation(null);
				mLoadingImage.setVisibility(ImageView.INVISIBLE);
			}
			else
			{
				mLoadingBG.setAnimation(null);
				mLoadingBG.setVisibility(GradientRelativeLayout.INVISIBLE);
			}

			mAnimImage = null;
		}
		else if (animation == mAnimText)
		{
			if (mFinalTextAnim)
			{
				mAnimText.reset();
				mLoadingText.setAnimation(null);
				mLoadingText.setVisibility(TextView.INVISIBLE);
				mAnimText = null;
			}
			else
			{
				mAnimText.reset();
				mLoadingText.setAnimation(null);
				mTextFadeOut = !mTextFadeOut;
				final float fAlphaFrom = mTextFadeOut ? 1.0f : 0.0f;
				final float fAlphaTo = mTextFadeOut ? 0.0f : 1.0f;
				final Animation.AnimationListener listener = this;

				mBrowserHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// A final fade may have begun after this step was posted, and starting a
						// pulse now would replace it.
						if (mFinalTextAnim)
						{
							return;
						}
						mAnimText = new AlphaAnimation(fAlphaFrom, fAlphaTo);
						mAnimText.setDuration(kAnimTime);
						mAnimText.setRepeatCount(0);
						mAnimText.setAnimationListener(listener);
						mLoadingText.startAnimation(mAnimText);
					}
				});
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
	}

	/**
	 * Also unregisters the browser from the manager, as the back button does.
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		((bfgManagerInternal)bfgManager.sharedInstance()).removeWebBrowser();
	}

	/**
	 * The back button finishes the activity, unregisters it and reports it to the manager as
	 * finished.
	 */
	public void onClick(View v)
	{
		if (v == mBackBtn)
		{
			finish();
			((bfgManagerInternal) bfgManager.sharedInstance()).removeWebBrowser();
			bfgManager.activityFinished(this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// Keeps the current value, null on a new activity, when the extra is absent.
			mStartPage = extras.getString(START_URL_EXTRA_KEY, mStartPage);
		}
		if (mStartPage != null)
		{
			mUrl = mStartPage;
		}
		int screenResType = bfgUtils.sharedInstance().getScreenResolutionType();

		mWebViewClient = new bfgWebViewClient();
		mWebViewClient.setHostActivity(this);

		mWebView = new WebView(this);
		mWebView.setId(WEB_VIEW);
		mWebView.setWebViewClient(mWebViewClient);

	    WebSettings webSettings = mWebView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);

		ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mRootLayout = new RelativeLayout(this);
		mRootLayout.setLayoutParams(rootParams);

		Drawable backDown = getResources().getDrawable(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "web_button_back_down"));
		Drawable backFocus = getResources().getDrawable(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "web_button_back"));
		Drawable backEnabled = getResources().getDrawable(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "web_button_back"));
		StateListDrawable backDrawable = new StateListDrawable();
		backDrawable.addState(new int[] { android.R.attr.state_pressed }, backDown);
		backDrawable.addState(new int[] { android.R.attr.state_focused }, backFocus);
		backDrawable.addState(new int[] { android.R.attr.state_enabled }, backEnabled);

		RelativeLayout.LayoutParams backBtnParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		backBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mBackBtn = new Button(this);
		mBackBtn.setId(BACK_BTN);
		mBackBtn.setText(bfgUtils.getStringFromRes("back"));
		mBackBtn.setTextColor(Color.WHITE);
		mBackBtn.setBackgroundDrawable(backDrawable);
		int ptop = mBackBtn.getPaddingTop();
		int pbot = mBackBtn.getPaddingBottom();
		int pright = mBackBtn.getPaddingRight();
		// Adds the resolution-specific padding on top of the button's default left padding.
		int pleft = mBackBtn.getPaddingLeft() + kBackButtonLeftPadding[screenResType];
		mBackBtn.setPadding(pleft, ptop, pright, pbot);
		mBackBtn.setOnClickListener(this);
		mBackBtn.setLayoutParams(backBtnParams);
		mRootLayout.addView(mBackBtn);

		RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Placed below the button and aligned to the parent bottom, so the WebView fills the
		// remaining height.
		webParams.addRule(RelativeLayout.BELOW, BACK_BTN);
		webParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mWebView.setLayoutParams(webParams);
		mRootLayout.addView(mWebView);

		setContentView(mRootLayout);
		mWebView.loadUrl(mUrl);
		mBrowserHandler = new Handler();
		// Starts the progress poll in run(), using the same 500 ms as its repeat interval.
		mBrowserHandler.postDelayed(this, 500);

		// Added after the WebView, so the logo overlay draws above the page until it fades.
		RelativeLayout.LayoutParams loadIconParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		loadIconParams.addRule(RelativeLayout.BELOW, BACK_BTN);
		mLoadingImage = new ImageView(this);
		mLoadingImage.setImageResource(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "bfg_logo"));
		mLoadingImage.setPadding(50, 90, 50, 10);
		mLoadingImage.setBackgroundColor(bfgUtils.getColorFromRes("bfgblue"));
		mLoadingImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mLoadingImage.setLayoutParams(loadIconParams);
		mRootLayout.addView(mLoadingImage);

		RelativeLayout.LayoutParams loadTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		loadTextParams.addRule(RelativeLayout.BELOW, BACK_BTN);
		loadTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mLoadingText = new TextView(this);
		mLoadingText.setText(bfgUtils.getStringFromRes("loading"));
		mLoadingText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_DPI_SIZE);
		mLoadingText.setTextColor(Color.WHITE);
		mLoadingText.setPadding(0, 0, 0, 0);
		mLoadingText.setLayoutParams(loadTextParams);
		mRootLayout.addView(mLoadingText);

		// The first pulse step fades the label out, and mTextFadeOut records that direction for
		// onAnimationEnd.
		mAnimText = new AlphaAnimation(1.0f, 0.0f);
		mAnimText.setDuration(kAnimTime);
		mAnimText.setRepeatCount(0);
		mAnimText.setAnimationListener(this);
		mLoadingText.startAnimation(mAnimText);
		mTextFadeOut = true;

		mDismissLoading = false;

		bfgLog.d(TAG, "BFG SDK - bfgWebBrowser displayed: " + mUrl);
		// Paired with resumeApp in onDestroy.
		bfgManager.pauseApp();
		setEnableRave(false);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Removes any pending poll so run() does not fire after the activity is destroyed.
		mBrowserHandler.removeCallbacks(this);
		bfgLog.d(TAG, "BFG SDK - bfgWebBrowser dismissed");
		bfgManager.resumeApp();
	}

	/**
	 * Polls progress until it reaches 100, then reposts once after kAnimTime. That second call,
	 * with mDismissLoading set, starts the final fades and does not repost. Example: progress of
	 * 100 at the 1500 ms poll starts the fades at about 2500 ms, and they end about a second
	 * later.
	 */
	@Override
	public void run()
	{
		if (mWebView != null)
		{
			if (!mDismissLoading)
			{
				int progress = mWebView.getProgress();
				if (progress == 100)
				{
					mDismissLoading = true;
					mBrowserHandler.postDelayed(this, kAnimTime);
				}
				else
				{
					mBrowserHandler.postDelayed(this, 500);
				}

				return;
			}

			if ((mLoadingImage != null || mLoadingBG != null))
			{
				mAnimImage = new AlphaAnimation(1.0f, 0.0f);
				mAnimImage.setDuration(kAnimTime);
				mAnimImage.setRepeatCount(0);
				mAnimImage.setAnimationListener(this);
				if(mLoadingImage != null)
				{
					mLoadingImage.startAnimation(mAnimImage);
				}
				else
				{
					mLoadingBG.startAnimation(mAnimImage);
				}
			}
			if (mLoadingText != null)
			{
				if (mAnimText != null)
				{
					// Detaching the listener before cancelling keeps the old pulse's end callback
					// from scheduling another pulse.
					mAnimText.setAnimationListener(null);
					mAnimText.cancel();
				}
				mFinalTextAnim = true;
				mAnimText = new AlphaAnimation(1.0f, 0.0f);
				mAnimText.setDuration(kAnimTime);
				mAnimText.setRepeatCount(0);
				mAnimText.setAnimationListener(this);
				mLoadingText.startAnimation(mAnimText);
			}
		}
	}

	/**
	 * setHostActivity must be called before any page loads, because shouldOverrideUrlLoading calls
	 * the host directly.
	 */
	private class bfgWebViewClient extends WebViewClient
	{
		private bfgWebBrowser mHostActivity;

		public void setHostActivity(bfgWebBrowser host)
		{
			mHostActivity = host;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView v, String url)
		{
			return mHostActivity.handleWebClientUrl(url);
		}
	}
}

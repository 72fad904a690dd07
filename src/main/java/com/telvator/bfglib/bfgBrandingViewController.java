/*
 * Shows a list of drawables by name, full screen, one after another, sliding each new image in
 * from the right while the current one slides out to the left, then closes itself. onCreate reads
 * the list from the intent extras, shows the image at the saved or first index, puts a full-screen
 * button with no background on top, and schedules mUpdateBitmapRunnable. Each run advances the
 * index and starts both slides, and onAnimationEnd swaps the view roles and schedules the next
 * run. Passing the last entry or tapping the button calls complete, and onDestroy then posts the
 * completion notification and undoes the app pause and placement suppression that onCreate set.
 */
package com.telvator.bfglib;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.List;

public class bfgBrandingViewController extends bfgActivity 
	implements View.OnClickListener, Animation.AnimationListener
{
	public static final String BFGBRANDING_NOTIFICATION_COMPLETED = "BFGBRANDING_NOTIFICATION_COMPLETED";
	public static final String BFGBRANDING_BRANDING_RULES = "branding";
	public static final String BRANDING_LIST_EXTRA_KEY = "brandingList";
	
	/**
	 * Milliseconds an image rests after a slide ends before the next slide starts; each slide
	 * itself lasts ANIM_TIME milliseconds.
	 */
	private static final int TIME_PER_IMAGE = 500;
	private static final int ANIM_TIME = 1000;
	private static final String SAVED_STATE_CURRENT_IMAGE = "SavedStateCurrentImage";
		
	private Handler mHandler;
	
	private Button mKillbutton;
	private ViewGroup.LayoutParams mDefaultParams;
	
	private boolean mIsRunning = false;
	private List<String> mBrandinglist;
	private TranslateAnimation mAnimIn;
	private TranslateAnimation mAnimOut;
	private ImageView mCurrentImageView;
	/**
	 * Three roles rotate on each slide: the incoming view becomes current, and the outgoing view
	 * becomes previous until the next updateBitmap removes it.
	 */
	private ImageView mNextImageView;
	private ImageView mPreviousImageView;
	private int mCurrentImage;


	
	/**
	 * Reached from updateBitmap once the index passes the end of the list, and from onClick;
	 * finish leads to onDestroy, which sends the completion notification.
	 */
	public void complete()
	{
		finish();
        if(mAnimIn != null)
        {
            mAnimIn.cancel();
        }
        if(mAnimOut != null)
        {
            mAnimOut.cancel();
        }
		mIsRunning = false;
	}

	/* (non-Javadoc)
	 * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
	 */
	@Override
	public void onAnimationEnd(Animation animation)
	{
		// Only mAnimIn has this listener, so the swap happens once per slide even though two
		// animations run.
		mAnimIn.reset();
		mAnimOut.reset();
        mNextImageView.setAnimation(null);
        mCurrentImageView.setAnimation(null);
		mPreviousImageView = mCurrentImageView;
		mCurrentImageView = mNextImageView;
		mNextImageView = null;
		// mHandler is null after onClick or onDestroy, so no further slide is scheduled once the
		// screen is closing.
		if(mHandler != null)
		{
			mHandler.postDelayed(mUpdateBitmapRunnable, TIME_PER_IMAGE);
		}
	}

	/* (non-Javadoc)
	 * @see android.view.animation.Animation.AnimationListener#onAnimationRepeat(android.view.animation.Animation)
	 */
	@Override
	public void onAnimationRepeat(Animation animation)
	{
	
	}

	/* (non-Javadoc)
	 * @see android.view.animation.Animation.AnimationListener#onAnimationStart(android.view.animation.Animation)
	 */
	@Override
	public void onAnimationStart(Animation animation)
	{

	}

	@Override
	public void onClick(View v)
	{
		// Drops any pending slide before closing, so a tap stops the sequence at once.
		if(mHandler != null)
		{
			mHandler.removeCallbacks(mUpdateBitmapRunnable);
			mHandler = null;
		}
		complete();
	}
	
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle)
    {
    	
		super.onCreate(icicle);
		
		// Tell placements to be quiet..
		bfgPlacements.sharedInstance().setSuppressPlacement(true);
	    	
    	// Balanced by resumeApp in onDestroy.
    	bfgManager.pauseApp();
  
        // set the image we will start with
    	mCurrentImage = 0;

    	// Else retrieve from saved state
        if (icicle != null)
        {
        	// A restored negative index is clamped to 0; an index past the end is clamped to the
        	// last entry below.
        	mCurrentImage = icicle.getInt(SAVED_STATE_CURRENT_IMAGE);
        	if (mCurrentImage < 0)
        	{
        		mCurrentImage = 0;
        	}
        }

    	// Create a handler
        mHandler = new Handler();
        
    	
    	// Retrieve the extras
    	Bundle bundle = getIntent().getExtras();
    	if (bundle != null)
    	{
    		// Set the branding list from the intent
    		mBrandinglist = (List<String>) bundle.getSerializable(BRANDING_LIST_EXTRA_KEY);
    	} 
    	
    	// If there is no branding list -- bail
    	if (mBrandinglist == null)
    	{
    		bfgLog.debug("bfgBrandingViewController", "Failed to retrieve resources or branding list");
    		finish();
    		return;
    	}
    	
    	// Ensure the current image is in range.
    	if (mCurrentImage > mBrandinglist.size() - 1)
    		mCurrentImage = mBrandinglist.size() - 1;
    	
    	// Fill the parent in both dimensions.
        mDefaultParams = new ViewGroup.LayoutParams
				(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT
				);
		
		// Create the image views we will use.		
        try 
        {
        	// An invalid value will cause an exception
        	if (mBrandinglist.get(mCurrentImage) == null)
        	{
        		bfgLog.debug("bfgBrandingViewController", "Branding list contained null entry at index " + mCurrentImage);
        		finish();
        		return;
        	}
            // With a restored index of 5 and three entries, clamping gives 2, so this shows the
            // last image and the first updateBitmap steps to 3 and completes.
            mCurrentImageView = new ImageView(this);
            setBrandingLogo(mCurrentImageView, mCurrentImage);
            mCurrentImageView.invalidate();
            this.addContentView(mCurrentImageView, mDefaultParams);
		}
        catch (ArrayIndexOutOfBoundsException e) 
        { 
    		bfgLog.debug("bfgBrandingViewController", "Branding list contains no entries");
    		finish();
            return;
		}
        
        // Create the BUTTON
        mKillbutton = new Button(this); 
        // Resource 0 clears the background, so the button is not drawn over the images, yet it
        // fills the screen and catches any tap.
        mKillbutton.setBackgroundResource(0);
        mKillbutton.setOnClickListener(this);
        this.addContentView(mKillbutton, mDefaultParams);
        
        // Everything items are matched up, let's get started!
        mHandler.postDelayed(mUpdateBitmapRunnable, TIME_PER_IMAGE);
    }
    
    /**
     * The list entry is the drawable's resource name; "bfg_logo", compared ignoring case, gets a
     * blue background with padding and every other entry gets black.
     */
    public void setBrandingLogo(ImageView view, int index)
    {
    	view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    	if(mBrandinglist.get(index).equalsIgnoreCase("bfg_logo"))
    	{
            view.setBackgroundColor(bfgUtils.getColorFromRes("bfgblue"));//bfgblue
            view.setPadding(50, 60, 50, 40);
    	}
    	else
    	{
            view.setBackgroundColor(bfgUtils.getColorFromRes("black"));//black
    	}

        String brandingItem = mBrandinglist.get(index);
        view.setImageResource(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", brandingItem));
    }
    
        
    /**
     * A delay of 0 still goes through the center's message queue, so observers are called on a
     * later pass of its looper, not inside onDestroy.
     */
    @Override
	public void onDestroy()
	{
		super.onDestroy();
		if(mHandler != null)
		{
			mHandler.removeCallbacks(mUpdateBitmapRunnable);
			mHandler = null;
		}
		
		NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
		if (notificationCenter != null)
		{
			NSNotification notification = NSNotification.notificationWithName(BFGBRANDING_NOTIFICATION_COMPLETED, null);
			notificationCenter.postNotification(notification, 0);
		}
		
		bfgManager.resumeApp();
		
		// Resume placements.
    	bfgPlacements.sharedInstance().setSuppressPlacement(false);
	}

	@Override
	public void onSaveInstanceState(Bundle objBundle)
	{
		super.onSaveInstanceState(objBundle);
		// Read back in onCreate so a recreated activity resumes from the image it was showing.
		objBundle.putInt(SAVED_STATE_CURRENT_IMAGE, mCurrentImage);
	}

	private Runnable mUpdateBitmapRunnable = new Runnable() 
    {
        @Override
        public void run() 
        {
    		mIsRunning = true;
    		updateBitmap();
        }
    };
    
    
    /**
     * Starting at index 0 with three entries, the runs show indexes 1 and 2, and the third run
     * reaches 3 and calls complete.
     */
    public void updateBitmap() 
    {
        // cycle through the list until there are no more
        mCurrentImage++;
        if (mCurrentImage >= mBrandinglist.size())
        {
    		complete();
            return;
        }

    	// Remove any previous views
        if(mPreviousImageView != null)
        {
            ((ViewGroup) mPreviousImageView.getParent()).removeView(mPreviousImageView);
            // Clears the image before dropping the reference to the view that has just been
            // removed.
            mPreviousImageView.setImageBitmap(null);
            mPreviousImageView = null;
        }
        
        /* 
         * Build the 2 animation views...
         */
        // Create a new ImageView
		mNextImageView = new ImageView(this);
        setBrandingLogo(mNextImageView, mCurrentImage);
		//Add it at the default infinite layout size        
		this.addContentView(mNextImageView, mDefaultParams);
        
		// Move the Kill button to the top
		((ViewGroup)mKillbutton.getParent()).removeView(mKillbutton);
		// Re-adding the button after the new image keeps it topmost, so taps still reach it.
		this.addContentView(mKillbutton, mDefaultParams);
		
        // Determine the screen width needed by animations
		int screenwidth = this.getWindowManager().getDefaultDisplay().getWidth();
		
		//Set animIn to start from right side
		mAnimIn = new TranslateAnimation(screenwidth, 0.0f, 0.0f, 0.0f);
		// The incoming image starts one screen width to the right (x = screenwidth) and ends at 0.
		mAnimIn.setDuration(ANIM_TIME);
		mAnimIn.setAnimationListener(this);
		mAnimIn.setRepeatCount(0);
		
		// The outgoing image moves from 0 to one screen width to the left, in step with the
		// incoming one.
		mAnimOut = new TranslateAnimation(0.0f, -screenwidth, 0.0f, 0.0f);
		mAnimOut.setDuration(ANIM_TIME);
		mAnimOut.setRepeatCount(0);
		
        mNextImageView.startAnimation(mAnimIn);
        mCurrentImageView.startAnimation(mAnimOut);
    }
    
}

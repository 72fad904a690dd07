package com.telvator.bfglib;

import android.app.Activity;

import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.MidaLor;

import com.telvator.bfglib.bfgreporting.bfgRave;

/**
 * Newsletter helpers. The signed-up flag itself lives in bfgRave.
 */
public class bfgSplash {

	public bfgSplash() {
		
	}
	
	public static final String VAR_GAME_ID = "VAR_GAME_ID";
	public static final String VAR_UDID = "VAR_UDID";
    
    /**
     * Older name for setNewsletterSignedUp.
     */
    public static void setNewsletterSent(boolean bSent) {
        setNewsletterSignedUp(bSent);
    }
    
    public static boolean getNewsletterSent() {
        return getNewsletterSignedUp(); 
    }
    
    /**
     * Return true if the user has completed the newsletter sign up 
     * @return boolean flag 
     */
    
	public static boolean getNewsletterSignedUp() {
		 return bfgRave.sharedInstance().getNewsletterSignedUp();
	}
	
	/**
	 * Set to true when the user has signed up for the newsletter
	 * 
	 * @param bSiUp boolean flag indicating sign up has occurred
	 */
	public static void setNewsletterSignedUp(boolean bSiUp) {
		bfgRave.sharedInstance().setNewsletterSignedUp(bSiUp);
	}
        
    /**
     * The sign-up prompt is never shown twice. An already authenticated session, or a
     * RaveAlreadyAuthenticatedException, counts as signed up. Any other exception is ignored and
     * leaves the flag unchanged.
     */
    public static void displayNewsletter(Activity parent, String callerId)
    {
    	if (! bfgRave.sharedInstance().getNewsletterSignedUp()) {
    		// only present the sign up when rave is not already authenticated
    		if (!MidaLor.isAuthenticated()) {
    			try {
    				bfgRave.sharedInstance().presentNewsletterSignUp(parent, callerId);
    			} catch (Exception e) {
    				if (e instanceof RaveAlreadyAuthenticatedException)
    				{
    					bfgSplash.setNewsletterSignedUp(true);
    				}
    			}
    		} else {
    			// rave is already authenticated, so the newsletter is treated as signed up
    			bfgSplash.setNewsletterSignedUp(true);
    		}
    	} 
    }}

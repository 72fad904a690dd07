package com.telvator.bfglib;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * In placement debug mode, asks the player how a placement should be handled instead of showing
 * it (see bfgPlacementsDebugDialogFragment).
 */
public class bfgPlacementsDebugUI {
	private static final String TAG = bfgPlacementsDebugDialogFragment.TAG;

	/**
	 * Shows the debug prompt for the placement over the parent activity.
	 *
	 * @param placementName the placement that was logged
	 */
	public static void requestPlacementHandlingUserInput(final String placementName) {
		final Activity activity = bfgManager.getParentViewController();
		if (!(activity instanceof FragmentActivity)) {
			bfgLog.e(TAG, "Cannot prompt for placement " + placementName + ": no parent FragmentActivity.");
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bfgPlacementsDebugDialogFragment.newInstance(placementName)
						.show(((FragmentActivity) activity).getSupportFragmentManager(), TAG);
			}
		});
	}
}

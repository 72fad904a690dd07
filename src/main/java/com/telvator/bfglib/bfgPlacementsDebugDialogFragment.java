package com.telvator.bfglib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * This class displays an alert which prompts the user to either dismiss it, or 
 * simulate an in-app purchase, 
 */
public class bfgPlacementsDebugDialogFragment extends DialogFragment {

	public static final String TAG = "bfgPlacementsDebug";
	
	/*
	 * Bundle key for the placement name passed in the fragment arguments
	 */
	protected static final String FRAGMENT_BUNDLE_KEY_PLACEMENT_NAME = "FRAGMENT_BUNDLE_KEY_PLACEMENT_NAME";

	protected String mPlacementName;
	
	/**
	 * @methodtype static
	 * @methodproperty
	 * @callon Public
	 * @threading Main
	 * Static function to prepare DialogFragment with a placement name and return it 
	 * 
	 * This method must be called on the main thread
	 * @param placementName The name of the placement to pass into the DialogFragment
	 * @return bfgPlacementsDebugDialogFragment, the DialogFragment which has been prepared with the placement name 
	 */
	public static bfgPlacementsDebugDialogFragment newInstance(String placementName) {
		// Passed through the arguments bundle because the framework keeps fragment arguments when
		// it recreates the fragment. Create instances through newInstance so getArguments() is not
		// null in onCreate.
		Bundle args = new Bundle();
		args.putString(FRAGMENT_BUNDLE_KEY_PLACEMENT_NAME, placementName);

		bfgPlacementsDebugDialogFragment placementsDebugDialogFragment = new bfgPlacementsDebugDialogFragment();
		placementsDebugDialogFragment.setArguments(args);

		return placementsDebugDialogFragment;
	}

	/**
	 * @methodtype Lifecycle
	 * @methodproperty
	 * @callon framework
	 * @threading Main
	 * 
	 * This method and any overrides must be called on the main thread.
	 * Reads the placement name from the fragment arguments
	 * 
	 * @param savedInstanceState The data saved previously during rotation or process
	 *  death recreation of the DialogFragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read in onCreate, which runs before onCreateDialog uses the name in the message.
		mPlacementName = getArguments().getString(FRAGMENT_BUNDLE_KEY_PLACEMENT_NAME);
	}

	/**
	 * @methodtype Lifecycle
	 * @methodproperty
	 * @callon framework
	 * @threading Main
	 * When the DialogFragment is being recreated after rotation or
	 * process death, the Dialog must be re-created.
	 * 
	 * This method and any overrides must be called on the main thread.
	 * Creates an AlertDialog with custom positive and negative buttons and listeners
	 * 
	 * @param savedInstanceState The data saved previously during rotation or process
	 * death recreation of the DialogFragment.
	 * @return Dialog The dialog with its custom message, positive and negative buttons 
	 * with click listeners 
	 */	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage("Choose action for placement " + mPlacementName);

		builder.setPositiveButton("In App Purchase", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Subclasses override handlePositiveButton and handleNegativeButton to act on the
				// choice. The dialog closes after either button.
				handlePositiveButton();
			}
		});
		builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				handleNegativeButton();
			}
		});

		return builder.create();
	}

	
	/**
	 * @methodtype Helper
	 * @methodproperty
	 * @callon bfg-debug-internal
	 * @threading Main
	 * Helper method to handle actions after the positive button is pressed
	 * This method is intended to include override by subclasses 
	 * 
	 * This method must be called on the main thread
	 */
	protected void handlePositiveButton() {
		// By default this only logs the tap.
		bfgLog.i(TAG, "Positive button tapped.");
	}
	

	/**
	 * @methodtype Helper
	 * @methodproperty
	 * @callon bfg-debug-internal
	 * @threading Main
	 * Helper method to handle actions after the negative button is pressed
	 * This method is intended to include override by subclasses 
	 * 
	 * This method must be called on the main thread
	 */
	protected void handleNegativeButton() {
		// By default this only logs the tap.
		bfgLog.i(TAG, "Negative button tapped.");
	}

	
}

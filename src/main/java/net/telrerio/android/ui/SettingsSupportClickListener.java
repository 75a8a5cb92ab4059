package net.telrerio.android.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import net.telrerio.android.R;

/**
 * Opens the support page, taken from the url_support string resource, in whatever app handles
 * ACTION_VIEW. If no app can, the handler shows an error dialog with the URL instead.
 */
class SettingsSupportClickListener implements View.OnClickListener {

	final SettingsActivity.PlaceholderFragment fragment;
	
	SettingsSupportClickListener(SettingsActivity.PlaceholderFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		
		// Uri.parse accepts almost any string, so a bad support URL only shows up here, when
		// startActivity finds no handler and throws ActivityNotFoundException.
		try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
            	Uri.parse(fragment.getResources().getString(R.string.url_support)));
            fragment.startActivity(browserIntent);
        } 
        catch (ActivityNotFoundException e) {            	        	
        	AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        	builder.setTitle("Error: invalid URL");
        	// The resource is read a second time so the message shows exactly the URL that failed.
        	builder.setMessage("Unable to open this URL: " + fragment.getResources().getString(R.string.url_support));
        	
			// add a button
			builder.setNegativeButton("Cancel", null);

   			// create and show the alert dialog
			AlertDialog dialog = builder.create();
			dialog.show();
        }
	}
}

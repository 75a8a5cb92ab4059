package net.telrerio.android.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

/**
 * With a saved image path the tap offers reset or pick; without one it goes straight to the image
 * picker.
 */
class SettingsLockScreenClickListener implements View.OnClickListener {
	
	final SettingsActivity.PlaceholderFragment fragment;
	final View rootView;
	
	SettingsLockScreenClickListener(SettingsActivity.PlaceholderFragment fragment, View rootView) {
		this.fragment = fragment;
		this.rootView = rootView;
	}

	@Override
	public void onClick(View v) {
		
		// Null means no custom background has been chosen.
		String pathBg = SettingsActivity.preferences.getString("IMAGE_SELECTED_PATH", null);
		
		// already an image selected, provide the possibility to reset to default bg
		if (pathBg != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());

			// Chain together various setter methods to set the dialog characteristics
			builder.setMessage("What do you want to do?")
			       .setTitle("Change Lock Screen Background");
			
			// Passes itself so the dialog listeners reach its fragment and root view.
			builder.setPositiveButton("Reset original", new SettingsResetImageDialogListener(SettingsLockScreenClickListener.this));
			
			builder.setNegativeButton("Select image", new SettingsPickImageDialogListener(SettingsLockScreenClickListener.this));
			
			// Get the AlertDialog from create()
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		
		// no image selected, open image picker
		else {// Create intent to Open Image applications like Gallery, Google Photos
			
			Intent i = new Intent(
			Intent.ACTION_PICK,
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			
			// 1313 is shared with SettingsPickImageDialogListener; change both together.
			i.setType("image/*");
			// request code for the picked image result
			fragment.startActivityForResult(i, 1313);	
		}
	}
}

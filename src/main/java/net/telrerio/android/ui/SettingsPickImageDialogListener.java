package net.telrerio.android.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * Opens the gallery picker when "Select image" is chosen in the lock screen dialog. It uses
 * request code 1313, the same one the lock screen listener uses when no image is set, so the
 * fragment's onActivityResult gets both picks under one code.
 */
class SettingsPickImageDialogListener implements DialogInterface.OnClickListener {

	final SettingsLockScreenClickListener listener;
	
	SettingsPickImageDialogListener(SettingsLockScreenClickListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {

		Intent i = new Intent(
				Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				
		i.setType("image/*");
		// request code for the picked image result
		listener.fragment.startActivityForResult(i, 1313);		
	}
}

package net.telrerio.android.ui;

import android.content.DialogInterface;

/**
 * Runs when "Reset original" is chosen in the lock screen dialog. It clears the stored image path
 * and redraws the lock screen image in the settings view.
 */
class SettingsResetImageDialogListener implements DialogInterface.OnClickListener {
	
	final SettingsLockScreenClickListener listener;
	
	SettingsResetImageDialogListener(SettingsLockScreenClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		// On SharedPreferences, putString with null removes the key. commit writes synchronously,
		// so the path is gone before initLockScreenImage runs.
		SettingsActivity.preferences.edit().putString("IMAGE_SELECTED_PATH", null).commit();

		listener.fragment.initLockScreenImage(listener.rootView);
	}
}

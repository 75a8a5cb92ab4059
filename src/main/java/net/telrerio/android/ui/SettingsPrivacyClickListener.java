package net.telrerio.android.ui;

import android.content.Intent;
import android.view.View;

import net.telrerio.android.R;

/**
 * Shows the privacy policy inside the app by starting WebViewActivity with the url_privacy string
 * resource as its "url" extra.
 */
class SettingsPrivacyClickListener implements View.OnClickListener {

	final SettingsActivity.PlaceholderFragment fragment;
	
	SettingsPrivacyClickListener(SettingsActivity.PlaceholderFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {

		Intent intent = new Intent(fragment.getActivity(), WebViewActivity.class);
		intent.putExtra("url", fragment.getResources()
				.getString(R.string.url_privacy));
		fragment.startActivity(intent);
	}

}

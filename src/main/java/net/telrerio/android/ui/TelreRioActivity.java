/*
 * Base activity that replaces the support action bar's title with a custom view. Detail screens,
 * the default, get a layout with a back button that closes the activity; subclasses that override
 * isDetailActivity to return false get the plain layout. It also hides the home icon when one can
 * be found.
 */
package net.telrerio.android.ui;

import android.support.v7.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import net.telrerio.android.R;
import net.telrerio.android.ui.base.ABOBaseActivity;

public class TelreRioActivity extends ABOBaseActivity {
	
	Button backButton = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getSupportActionBar();	
		
        actionBar.setDisplayShowHomeEnabled(true);         
        actionBar.setDisplayShowTitleEnabled(false);
        
        actionBar.setDisplayShowCustomEnabled(true);
		if (isDetailActivity()) {	            
            actionBar.setCustomView(R.layout.actionbar_custom_view_back);
        } else {
        	actionBar.setCustomView(R.layout.actionbar_custom_view);
        }
		
        // The lookup returns null when the inflated layout has no view with this id, and then no
        // back handler is attached.
        backButton = (Button) actionBar.getCustomView().findViewById(R.id.backButton);
		if (backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TelreRioActivity.this.finish();
				}
			});
		}
        	
        // From Honeycomb on, the platform id android.R.id.home is used; older versions use the
        // app's own R.id.home.
        int homeIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? android.R.id.home
                : R.id.home;
        
        // The support action bar draws no home view of either id, so there may be none to hide.
        if (findViewById(homeIcon) != null) {
            ((View) findViewById(homeIcon).getParent()).setVisibility(View.GONE);
            // The parent is hidden first, then the icon itself.
            findViewById(homeIcon).setVisibility(View.GONE);
        }
	}
	
	/**
	 * Returns true here, so the back-button layout is used unless a subclass overrides it.
	 */
	protected Boolean isDetailActivity() {
		return true;
	}
	
}

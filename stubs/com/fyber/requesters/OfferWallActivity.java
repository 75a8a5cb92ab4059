/* Stand-in for the Fyber SDK (an offer-wall ad service, not rebuilt here): only the members the app calls. */
package com.fyber.requesters;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** The offer wall screen: it shows the parameters it was opened with; the ad network's offers can't be had here. */
public class OfferWallActivity extends Activity {
    public static final String EXTRA_CLOSE_ON_REDIRECT = "close_on_redirect";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText("Offer wall " + getIntent().getStringExtra("pub3") + " " + getIntent().getStringExtra("pub4"));
        setContentView(view);
    }
}

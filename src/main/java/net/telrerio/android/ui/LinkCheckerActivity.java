/*
 * Opens an offer's URL in a hidden WebView and watches every page the redirect chain starts, while
 * a spinning compass is shown. When a hop reaches a Play Store address (a scheme containing
 * "market", or a URL containing play.google.com), it sends a success event, finishes the activity
 * and hands the URI to the system. If the user backs out first, a failure event is sent with the
 * last URL seen. The static fields are written by the fragment's onCreateView and WebView client
 * and read by the activity's onBackPressed, so onCreateView must run before a back press is
 * handled.
 */
package net.telrerio.android.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.R;
import net.telrerio.android.model.Offer;
import net.telrerio.android.ui.base.ABOBaseActivity;
import net.telrerio.android.ui.common.ABOLog;

public class LinkCheckerActivity extends ABOBaseActivity {

    static final String TAG = "LinkCheckerActivity";
    /**
     * Milliseconds the loading overlay stays up before the WebView is shown anyway, whether or not
     * a Play Store link was reached.
     */
    static final int TIME_TO_EXPIRE = 5500;
    /**
     * Static so the nested static fragment can set these and the activity can read them; one set
     * of values is shared by every instance.
     */
    private static Tracker mTracker = null;
    /**
     * Last URL passed to onPageStarted, reported as the label of both analytics events; empty
     * until the first page starts.
     */
    private static String finalUrl;
    private static Offer offer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        // On recreation the fragment manager restores the existing fragment, so adding a new one
        // here would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Failure event: category is the event name, action is the offer id, label is the last URL
        // reached and value is the offer's credits.
        mTracker.send(new HitBuilders.EventBuilder("OfferWall_OpenPostOffer_LinkChecker_Fail", offer.getId())
                .setLabel(finalUrl)
                .setValue(offer.getCredits())
                .build());
        ABOLog.d(TAG, "OfferWall_OpenPostOffer_LinkChecker_Fail: " + finalUrl);
        super.onBackPressed();
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {}

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager attaches the returned view
            // itself.
            final View rootView = inflater.inflate(R.layout.linkchecker_layout, container, false);

            // The extras come from the hosting activity's Intent; if there are none, the WebView
            // is never loaded and only the back icon and compass work.
            final Bundle params = getActivity().getIntent().getExtras();
            ImageView ivBack = (ImageView) rootView.findViewById(R.id.iv_link_checker_back);
            final LinearLayout layoutLoading =
                    (LinearLayout) rootView.findViewById(R.id.layout_link_checker);
            // The toolbar icon goes through the activity's onBackPressed, so it sends the same
            // failure event as the hardware Back key.
            ivBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            });
            // Reset because the field is static and could still hold the URL from an earlier run.
            finalUrl = "";
            mTracker = ((DroidBountyApplication) getActivity().getApplication())
                    .getDefaultTracker();
            if (params != null) {
                // Chooses the toolbar colour: 0 (also the default when the extra is absent) uses
                // the primary colour, 1 the countdown blue and 2 the hurry colour; any other value
                // keeps the layout's colour.
                int timerStatus = params.getInt("countdown_status", 0);
                Toolbar mActionBarToolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
                switch (timerStatus) {
                    case 0:
                        mActionBarToolbar.setBackgroundColor(
                                ContextCompat.getColor(getActivity(), R.color.color_primary));
                        break;
                    case 1:
                        mActionBarToolbar.setBackgroundColor(
                                ContextCompat.getColor(getActivity(),
                                        R.color.countdown_blue_toolbar_color));
                        break;
                    case 2:
                        mActionBarToolbar.setBackgroundColor(
                                ContextCompat.getColor(getActivity(),
                                        R.color.hurry_toolbar_color));
                        break;
                }
                final String url = (String) params.get("url");
                // The offer is needed later for its id and credits in both the success and failure
                // events.
                offer = (Offer) params.getSerializable("offer");
                ABOLog.d(TAG, "first url: " + url);
                final WebView webView = (WebView) rootView.findViewById(R.id.webView);
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);

                // Only onFinish matters; with a 1000 ms interval and 5500 ms total, onTick fires
                // about five times and does nothing.
                CountDownTimer countDownTimer =
                        new CountDownTimer(TIME_TO_EXPIRE, 1000) {
                            @Override
                            public void onTick(long l) {
                                // nothing to update
                            }

                            @Override
                            public void onFinish() {
                                ABOLog.d(TAG, "expired waiting time");
                                // Swaps the overlay for the WebView, so after 5.5 s the user sees
                                // whatever page the redirect chain stopped on.
                                layoutLoading.setVisibility(View.INVISIBLE);
                                webView.setVisibility(View.VISIBLE);
                            }
                        };
                countDownTimer.start();
                // The WebView stays hidden behind the loading layout until the timer ends or a
                // Play Store hop finishes the activity.
                webView.setVisibility(View.INVISIBLE);
                webView.setWebChromeClient(new WebChromeClient());
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap facIcon) {
                        ABOLog.d(TAG, "onPageStarted:  " + url);
                        handleUri(Uri.parse(url), url);
                        super.onPageStarted(view, url, facIcon);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                    }

                    private boolean handleUri(final Uri uri, String url) {
                        finalUrl = url;
                        if (uri.getScheme().contains("market") ||
                                url.contains("play.google.com")) {
                            ABOLog.d(TAG, "url opened in google play:  " + finalUrl);
                            mTracker.send(new HitBuilders.EventBuilder(
                                    "OfferWall_OpenPostOffer_LinkChecker_Success", offer.getId())
                                    .setLabel(finalUrl)
                                    .setValue(offer.getCredits())
                                    .build());
                            // ACTION_VIEW lets the system pick the app that handles the market or
                            // Play Store URI.
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // If the fragment is already detached, neither finish nor
                            // startActivity runs, although the success event has already been
                            // sent.
                            if (getActivity() != null) {
                                getActivity().finish();
                                startActivity(intent);
                            }
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                // Starts the redirect chain that onPageStarted follows.
                webView.loadUrl(url);

            }


            return rootView;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            final ImageView image = (ImageView) view.findViewById(R.id.iv_compass);
            // A Handler created here posts to the main thread's looper, so the compass starts
            // spinning 500 ms after the view exists.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    startCompassAnimation(image);
                }
            }, 500);
        }

        /**
         * Chains three 1500 ms ease-in-out rotations about the image's centre: a full clockwise
         * turn, then a full counter-clockwise turn, then a half turn held by fillAfter. Counting
         * the 500 ms delay, the last one ends at about 5000 ms, just before the 5500 ms timer
         * reveals the page.
         */
        public void startCompassAnimation(final ImageView image) {
            RotateAnimation rAnim = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rAnim.setFillAfter(true);
            rAnim.setDuration(1500);
            AccelerateDecelerateInterpolator linInterpolator =
                    new AccelerateDecelerateInterpolator();
            rAnim.setInterpolator(linInterpolator);

            // Each rotation starts from 0 degrees, so after a full 360 or -360 turn the next one
            // begins where the previous one visually ended.
            final RotateAnimation rAnimCounterClock = new RotateAnimation(0, -360,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rAnimCounterClock.setFillAfter(true);
            rAnimCounterClock.setDuration(1500);
            AccelerateDecelerateInterpolator linInterpolatorCCL =
                    new AccelerateDecelerateInterpolator();
            rAnimCounterClock.setInterpolator(linInterpolatorCCL);

            final RotateAnimation lastrAnim = new RotateAnimation(0, 180,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            lastrAnim.setFillAfter(true);
            lastrAnim.setDuration(1500);
            AccelerateDecelerateInterpolator linInterpolatorr =
                    new AccelerateDecelerateInterpolator();
            lastrAnim.setInterpolator(linInterpolatorr);

            // The listeners are attached before the first animation starts, so each end hands
            // straight on to the next rotation.
            rAnimCounterClock.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    image.startAnimation(lastrAnim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            rAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    image.startAnimation(rAnimCounterClock);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // Starts the chain: clockwise, then counter-clockwise, then the final half turn.
            image.startAnimation(rAnim);
        }
    }
}

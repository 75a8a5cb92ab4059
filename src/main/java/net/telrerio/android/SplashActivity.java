/*
 * Runs the launch screen that signs the user in and checks the app version before opening
 * MainActivity. With an auth token in shared preferences it hides the login buttons and, on
 * resume, reloads the user, countries and contest; without one, a login tap creates a user through
 * postUser, with Facebook credentials after the Facebook button. Each path also asks the version
 * manager whether an update is required. The user and version callbacks both call
 * segueToMainActivity, which moves on only once haveUserData and isUptodate are both true, so the
 * responses may arrive in either order. Failures dismiss the progress dialog and show an error
 * dialog, toast or offline notice.
 */
package net.telrerio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.Tracker;
import com.swrve.sdk.SwrveSDK;

import java.util.ArrayList;

import net.telrerio.android.model.AppUserData;
import net.telrerio.android.model.Country;
import net.telrerio.android.model.ValidVersionData;
import net.telrerio.android.net.managers.ABOContestManager;
import net.telrerio.android.net.managers.ABOCountriesManager;
import net.telrerio.android.net.managers.ABOUserManager;
import net.telrerio.android.net.managers.ABOVersionManager;
import net.telrerio.android.ui.WebViewActivity;
import net.telrerio.android.ui.base.ABOBaseActivity;
import net.telrerio.android.ui.common.ABOLog;
import net.telrerio.android.ui.dialogs.ABOUserBlockedDialog;
import net.telrerio.android.ui.dialogs.MyProgressDialog;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

/**
 * Registers itself as the callback on the user, countries and version managers in onCreate, so
 * each network response comes back to one of the callback methods below.
 */
public class SplashActivity extends ABOBaseActivity
        implements ABOUserManager.UserCallback, ABOCountriesManager.GetCountriesCallback, ABOVersionManager.GetVersionCallback, ABOUserManager.PutUserCallback {
    private static final String TAG = "SplashActivity";
    private static final String SCREEN_LABEL = "Splash Screen";

    private ABOUserManager userManager;
    private ABOContestManager contestManager;
    private ABOCountriesManager countriesManager;
    private ABOVersionManager versionManager;

    /**
     * Set by a successful user GET, POST or PUT; one of the two gates checked by
     * segueToMainActivity.
     */
    private boolean haveUserData;
    /**
     * Set from the version response; stays false if the version check fails or returns null, which
     * keeps the user on this screen.
     */
    private boolean isUptodate;
    /**
     * Remembers whether the last putUser was a Facebook update, so a failed PUT closes the
     * Facebook session only in that case.
     */
    private boolean isFacebookUpdate = false;
    /**
     * True only between a Facebook button tap and the next retryConnection; postUser sends
     * Facebook id and token only while it is set.
     */
    private boolean accessFb = false;

    private Context mContext;
    private Activity mActivity;

    public LinearLayout facebookLoginView = null;
    public FrameLayout lazyLoginView = null;
    Tracker mTracker;

    // Double click protection.
    private long mLastClickTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        super.onCreate(savedInstanceState);
        // Both gates start false on each creation, so a new instance never skips the user or
        // version check.
        this.isUptodate = false;

        this.haveUserData = false;
        setContentView(R.layout.activity_splash);
        mContext = this;
        mActivity = this;

        // The managers are fetched with getInstance and this activity is set as their callback
        // target, so responses for requests made elsewhere may also land here.
        this.userManager = ABOUserManager.getInstance(this);
        this.userManager.setUserCallback(this);
        this.userManager.setPutUserCallback(this);
        this.contestManager = ABOContestManager.getInstance(this);
        this.countriesManager = ABOCountriesManager.getInstance(this);
        this.countriesManager.setCountriesCallback(this);
        this.versionManager = ABOVersionManager.getInstance(this);
        this.versionManager.setVersionCallback(this);

        //Obtain the shared Tracker instance.
        DroidBountyApplication application = (DroidBountyApplication) getApplication();
        mTracker = application.getDefaultTracker();

        this.mProgressDialog = new MyProgressDialog(this);

        facebookLoginView = findViewById(R.id.login_button_facebook);
        facebookLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Preventing multiple clicks, using threshold of 2000 ms
                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                ABOLog.d(TAG, "Clicked FB login");
                // Reuses a dialog that is already showing instead of stacking a second one.
                if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                    mProgressDialog = MyProgressDialog.show(mContext, "", "");
                }
                accessFb = true;
                /* Call the Facebook session: */
                openFacebookSession();

                /* Call Validate Version to make sure the version is up to date: */
                validateVersion();
            }
        });

        lazyLoginView = findViewById(R.id.login_button_lazy);
        lazyLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Preventing multiple clicks, using threshold of 2000 ms
                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                ABOLog.d(TAG, "Clicked login");
                if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                    mProgressDialog = MyProgressDialog.show(mContext, "", "");
                }
                // The plain login path either reloads the stored user or creates a new one,
                // through retryConnection.
                if (isNetworkAvailable()) {
                    retryConnection();
                } else {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    showNoInternet();
                }
            }
        });

        // A stored token means a user already exists, so the login choices are hidden; the
        // separator is looked up with a null check because the layout may not contain it.
        if (getAuthToken() != null) {
            lazyLoginView.setVisibility(View.GONE);
            facebookLoginView.setVisibility(View.GONE);
            LinearLayout separatorView = findViewById(R.id.separator_view);
            if (separatorView != null) {
                separatorView.setVisibility(View.GONE);
            }
        }

        checkForUpdates();
    }

    @Override
    public void postUser() {
        String fbId = null;
        String fbToken = null;
        // Facebook credentials are sent only after the Facebook button; otherwise both stay null
        // and the user is created without them.
        if (accessFb) {
            fbId = mFbId;
            fbToken = mFbAccessToken;
        }
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Height comes first, so a portrait display 1080 wide and 1920 tall is sent as
        // "1920x1080".
        String screenResolution = size.y + "x" + size.x;
        String externalServicesId = SwrveSDK.getUserId();
        this.userManager.postUser(fbId, fbToken, screenResolution, externalServicesId);
    }

    @Override
    public void putUser(boolean facebookUpdate) {
        // Stored before the request so onPutUserFailedCallback knows whether to close the Facebook
        // session.
        this.isFacebookUpdate = facebookUpdate;

        SharedPreferences prefs = this.getSharedPreferences(getString(R.string.shared_prefs), Context.MODE_PRIVATE);
        String authToken = prefs.getString(getString(R.string.user_auth_token_key), null);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        String screenResolution = size.y + "x" + size.x;

        // A PUT only updates an existing user; without a token no request is made, the dialog is
        // dismissed and haveUserData stays false.
        if (authToken != null) {
            this.userManager.putUser(mFbId, mFbAccessToken, screenResolution);
        } else {
            ABOLog.e(TAG, "expected an existing user, but found no user data" +
                    " -> this is an unexpected behaviour!");
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sets the screen name for later hits on the shared analytics tracker.
        mTracker.setScreenName(SCREEN_LABEL);
    }

    @Override
    public void onResume() {
        super.onResume();
        checkForCrashes();
        // Reports an app activation to the Facebook app events logger on each resume.
        AppEventsLogger.activateApp(this.getApplication());
        // With a stored token, the session is resumed here, which also follows onCreate().
        if (getAuthToken() != null) {
            // Without a network no request is made, so the gates stay false and the user stays on
            // this screen until a later resume or a login tap.
            if (isNetworkAvailable()) {
                retryConnection();
            } else {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                showNoInternet();
            }
        }
    }

    private void checkForCrashes() {
        // Registered on each resume; returning true from shouldAutoUploadCrashes makes stored
        // crash reports upload without asking the user.
        CrashManager.register(this,
                getString(R.string.hockey_app_id), new CrashManagerListener() {
                    @Override
                    public boolean shouldAutoUploadCrashes() {
                        return true;
                    }
                });
    }

    private void checkForUpdates() {
    }

    private void validateVersion() {
        this.versionManager.getVersion();
    }

    /**
     * The three requests run independently; only the user response feeds the segue gate, so
     * countries or contest failures do not block the hand-off.
     */
    private void requestAppUserData() {
        this.userManager.getUser(null);
        this.countriesManager.getCountries();
        this.contestManager.getContest();
    }

    @Override
    public void retryConnection() {
        // Clearing the flag here means a retry never resends Facebook credentials from an earlier
        // attempt.
        accessFb = false;
        // A stored token selects a GET of the existing user; without one a new user is created by
        // POST.
        if (getAuthToken() != null) {
            requestAppUserData();
        } else {
            postUser();
        }
        /* Call Validate Version to make sure the version is up to date: */
        validateVersion();
    }

    private void segueToMainActivity() {
        ABOLog.d(TAG, "haveUserData " + haveUserData + " isUptodate " + isUptodate);
        // Called from both the user and version callbacks; whichever arrives second opens
        // MainActivity, the first returns without action.
        if (this.haveUserData && this.isUptodate) {
            Intent i = new Intent(this, MainActivity.class);
            Intent intent = getIntent();
            // A VIEW intent's data and action are copied so a link that opened the app reaches
            // MainActivity.
            if (intent != null && intent.getData() != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
                i.setData(intent.getData());
                i.setAction(intent.getAction());
            }
            startActivity(i);
            // Finishing removes the splash from the back stack, so Back from MainActivity does not
            // return here.
            finish();
        }
    }

    /**
     * Returns null when no user has been stored; the null result drives the login button
     * visibility, resume and retry paths.
     */
    private String getAuthToken() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_prefs), Context.MODE_PRIVATE);
        return prefs.getString(getString(R.string.user_auth_token_key), null);
    }

    public void fbLoginCancel() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // The Facebook session is closed only when the Facebook button started this attempt.
        if (this.accessFb) {
            /* Request Facebook session to be closed if we have previously tried accessing it: */
            closeFacebookSession();
        }
    }

    @Override
    public void onUserSuccessCallback(AppUserData userData) {
        ABOLog.d(TAG, "successfully downloaded android user data");

        // A Facebook error in the response resets the credentials, shows the login choices again
        // and returns before haveUserData is set, so no segue happens.
        if (userData.getFbLoginErrorMessage() != null) {
            closeFacebookSession();
            mFbId = null;
            mFbAccessToken = null;
            lazyLoginView.setVisibility(View.VISIBLE);
            facebookLoginView.setVisibility(View.VISIBLE);
            LinearLayout separatorView = findViewById(R.id.separator_view);
            if (separatorView != null) {
                separatorView.setVisibility(View.VISIBLE);
            }
            Toast.makeText(mContext, userData.getFbLoginErrorMessage(),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // App-wide user data is filled only when no app user is set yet; otherwise the existing
        // data is kept and only the gate is set.
        if (DroidBountyApplication.getAppUser() == null) {
            DroidBountyApplication.setBanners(userData.getBanners());
            DroidBountyApplication.setAppUser(userData.getUser());
            DroidBountyApplication.setActiveTestGroups(userData.getActiveTestGroups());
            DroidBountyApplication.setUncollectedOffers(userData.getUncollectedOffers());
            DroidBountyApplication.setOfferTypes(userData.getUser().getTabPositions());

            SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_prefs), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Saving the token makes the next launch take the stored-token path through
            // requestAppUserData.
            editor.putString(getString(R.string.user_auth_token_key), userData.getUser().getAuthToken());
            editor.apply();
            // A user created here has not had the countries and contest that a stored token loads.
            this.countriesManager.getCountries();
            this.contestManager.getContest();
        }

        this.haveUserData = true;
        segueToMainActivity();
    }

    @Override
    public void onUserFailedCallback(VolleyError error) {
        ABOLog.w(TAG, "onGetUserFailedCallback()");
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        closeFacebookSession();
        // Both flags stay false when the error or its response is null, which leads to the generic
        // failure dialog.
        boolean statusCode401 = false;
        boolean statusCode403 = false;
        if (error != null && error.networkResponse != null) {
            statusCode401 = (error.networkResponse.statusCode == 401);
            statusCode403 = (error.networkResponse.statusCode == 403);
        }

        // No dialog is shown once the activity is finishing, since it could not be displayed on a
        // closing window.
        if (!this.isFinishing()) {
            if (statusCode401) {
                // The 401 dialog is a fragment shown through a posted Runnable, so it is added on
                // a later pass of the main loop rather than inside this callback.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        ABOUserBlockedDialog alertDialog = ABOUserBlockedDialog.newInstance();
                        alertDialog.show(fragmentManager, "fragment_user_block");
                    }
                });
            } else if (statusCode403) {
                // 403 gets the plain login-failed message; every other status gets the
                // unknown-failure message.
                AlertDialog.Builder errorDialog = new AlertDialog.Builder(this,
                        android.R.style.Theme_DeviceDefault_Light_Dialog);
                errorDialog.setMessage(R.string.login_failed);
                errorDialog.setPositiveButton(android.R.string.ok, null);
                errorDialog.show();
            } else {
                AlertDialog.Builder errorDialog = new AlertDialog.Builder(this,
                        android.R.style.Theme_DeviceDefault_Light_Dialog);
                errorDialog.setMessage(R.string.login_failed_unknown);
                errorDialog.setPositiveButton(android.R.string.ok, null);
                errorDialog.show();
            }
        }
    }

    @Override
    public void onPutUserSuccessCallback(AppUserData userData) {
        // Mirrors onUserSuccessCallback but does not request countries or contest after filling
        // app-wide data.
        if (userData.getFbLoginErrorMessage() != null) {
            closeFacebookSession();
            mFbId = null;
            mFbAccessToken = null;
            lazyLoginView.setVisibility(View.VISIBLE);
            facebookLoginView.setVisibility(View.VISIBLE);
            LinearLayout separatorView = findViewById(R.id.separator_view);
            if (separatorView != null) {
                separatorView.setVisibility(View.VISIBLE);
            }
            Toast.makeText(mContext, userData.getFbLoginErrorMessage(),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (DroidBountyApplication.getAppUser() == null) {
            DroidBountyApplication.setBanners(userData.getBanners());
            DroidBountyApplication.setAppUser(userData.getUser());
            DroidBountyApplication.setActiveTestGroups(userData.getActiveTestGroups());
            DroidBountyApplication.setUncollectedOffers(userData.getUncollectedOffers());
            DroidBountyApplication.setOfferTypes(userData.getUser().getTabPositions());

            SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_prefs), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(getString(R.string.user_auth_token_key), userData.getUser().getAuthToken());
            editor.apply();
        }
        this.haveUserData = true;
        segueToMainActivity();
    }

    @Override
    public void onPutUserFailedCallback(VolleyError error) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        // Only a Facebook update opened a session that now needs closing.
        if (this.isFacebookUpdate) {
            /* Request Facebook session to be closed: */
            closeFacebookSession();
        }

        boolean statusCode403 = false;
        if (error.networkResponse != null) {
            statusCode403 = (error.networkResponse.statusCode == 403);
        }

        if (statusCode403) {
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(this,
                    android.R.style.Theme_DeviceDefault_Light_Dialog);
            errorDialog.setMessage(R.string.login_failed);
            errorDialog.setPositiveButton(android.R.string.ok, null);
            errorDialog.show();
        } else {
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(this,
                    android.R.style.Theme_DeviceDefault_Light_Dialog);
            errorDialog.setMessage(R.string.login_failed_unknown);
            errorDialog.setPositiveButton(android.R.string.ok, null);
            errorDialog.show();
        }
        ABOLog.d(TAG, "onPutUserFailedCallback()");
    }

    @Override
    public void onGetCountriesSuccessCallback(ArrayList<Country> countries) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        ABOLog.d(TAG, "successfully downloaded countries list");
        // A null or empty list leaves any previously stored countries in place.
        if (countries != null && countries.size() > 0) {
            DroidBountyApplication.setCountries(countries);
        }
    }

    @Override
    public void onGetCountriesFailedCallback() {
        // Only logged; the countries result does not gate the hand-off.
        ABOLog.w(TAG, "onGetCountriesFailedCallback(): failed to download countries!");
    }

    @Override
    public void onGetVersionSuccessCallback(final ValidVersionData validVersionData) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (validVersionData != null) {
            // isUpdate true means an update is required, so isUptodate becomes false and the
            // update dialog is shown instead of the segue.
            this.isUptodate = !validVersionData.isUpdate();

            ABOLog.d(TAG, "Update " + validVersionData.isUpdate() + " version " + validVersionData.getCurrentVersion());
            if (validVersionData.getUpdateUrl() != null) {
                ABOLog.d(TAG, "Update " + validVersionData.getUpdateUrl());
            }

            if (this.isUptodate) {
                segueToMainActivity();
            } else {
                ABOLog.d(TAG, "Invalid version");
                AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext,
                        android.R.style.Theme_DeviceDefault_Light_Dialog);
                // The dialog cannot be cancelled, so the user must choose Ok or No.
                builder.setTitle("New Version Available");
                builder.setMessage(
                        "For the best experience please update to the latest version. " +
                                "This will only take a minute.")
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Ok with a null update URL opens nothing and leaves the activity
                                // open with isUptodate still false.
                                if (validVersionData.getUpdateUrl() != null) {
                                    ABOLog.d(TAG, "Update to url " + validVersionData.getUpdateUrl());

                                    // The update URL is passed under the "url" extra and the
                                    // splash is finished.
                                    Intent i = new Intent(mContext, WebViewActivity.class);
                                    i.putExtra("url", validVersionData.getUpdateUrl());
                                    startActivity(i);
                                    finish();
                                }
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Declining the update closes the activity, since the app does not
                                // continue with an outdated version.
                                finish();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        } else {
            // A null response leaves isUptodate unchanged, so the user stays here until a later
            // retry.
            Toast.makeText(this.mContext, "Connection error, please try again later", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onGetVersionFailedCallback() {
        ABOLog.w(TAG, "onGetVersionFailedCallback() failed to check the version!");
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // isUptodate stays false after a failed check, so the segue cannot happen until a retry
        // succeeds.
        showNoInternet();
    }

}

/*
 * Base activity that adds Facebook login and sharing, Kiip reward sessions, Swrve lifecycle calls
 * and Zendesk help screens to the screens extending it. onCreate finds or adds a headless Kiip
 * fragment, registers for event results and sets up a login callback. On success that callback
 * stores the token, calls the putUser or postUser hook and sends any pending share. Kiip sessions
 * start in onStart and end in onStop, with any poptart shown through the fragment. Events are
 * fetched in onResume when the app user has an auth token. onActivityResult must forward to the
 * CallbackManager for login results to arrive.
 */
package net.telrerio.android.ui.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.swrve.sdk.SwrveSDK;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.model.request.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.support.SupportActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.KiipFragmentCompat;
import me.kiip.sdk.Poptart;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.MainActivity;
import net.telrerio.android.R;
import net.telrerio.android.SplashActivity;
import net.telrerio.android.model.ABOEvent;
import net.telrerio.android.model.EventsData;
import net.telrerio.android.net.managers.ABOEventsManager;
import net.telrerio.android.ui.FAQActivity;
import net.telrerio.android.ui.WebViewActivity;
import net.telrerio.android.ui.common.ABOLog;
import net.telrerio.android.ui.dialogs.ABONoInternetDialog;
import net.telrerio.android.ui.dialogs.MyProgressDialog;

/**
 * Base activity with Facebook login, Kiip, Swrve and Zendesk support
 */
public class ABOBaseActivity extends AppCompatActivity
        implements ABOEventsManager.EventsCallback {

    private static final String TAG = "BaseActivity";
    private static final String KIIP_TAG = "kiip_fragment_tag";
    protected String mFbAccessToken = null; //FB session access token
    protected String mFbId = null; //FB user id
    /**
     * Created on first use in activateIndicator and then reused; it is hidden on resume, pause,
     * stop and destroy.
     */
    protected MyProgressDialog mProgressDialog;
    /**
     * Receives Facebook results only because onActivityResult forwards them here.
     */
    protected CallbackManager callback;
    protected LoginManager facebookLoginManager = null;
    /**
     * Headless fragment through which every poptart returned by Kiip is shown.
     */
    private KiipFragmentCompat mKiipFragment;
    private ABOEventsManager eventsManager;
    private ShareDialog shareDialog;
    /**
     * URL waiting to be shared once login succeeds; success, cancel and error all clear it, so a
     * share is attempted at most once per login.
     */
    private String inviteURL = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the tagged fragment is restored by the fragment manager, so it is
        // looked up rather than added twice.
        if(savedInstanceState != null)
            mKiipFragment =  (KiipFragmentCompat) getSupportFragmentManager().findFragmentByTag(KIIP_TAG);
        else {
            mKiipFragment = new KiipFragmentCompat();
            getSupportFragmentManager().beginTransaction().add(mKiipFragment, KIIP_TAG).commit();
        }

        // Registers this activity to receive the results handled in onEventsSuccessCallback and
        // onEventsFailedCallback.
        eventsManager = ABOEventsManager.getInstance(this);
        eventsManager.setEventsCallback(this);

        callback = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);

        facebookLoginManager = LoginManager.getInstance();
        facebookLoginManager.registerCallback(callback, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken token = loginResult.getAccessToken();
                if (token != null) {
                    mFbAccessToken = token.getToken();
                    // commit writes the token synchronously, so it is stored before the user hooks
                    // below run.
                    SharedPreferences.Editor editor = getSharedPreferences(
                            getString(R.string.shared_prefs), Context.MODE_PRIVATE).edit();
                    editor.putString(getString(R.string.fb_token_key), mFbAccessToken);
                    editor.commit();
                    ABOLog.d(TAG, "Session TOKEN received");
                    mFbId = token.getUserId();
                    ABOLog.d(TAG, "User ID " + mFbId);

                    // A stored user auth token means a user already exists, so it is updated
                    // through putUser(true); without one, postUser creates it. Both hooks are
                    // empty here and are meant for subclasses.
                    String authToken =
                            ABOBaseActivity.this.getSharedPreferences(getString(R.string.shared_prefs), Context.MODE_PRIVATE)
                                    .getString(getString(R.string.user_auth_token_key), null);
                    ABOLog.d(TAG, "facebook login with existing lazy login");
                    if (authToken != null) {
                        ABOLog.d(TAG, "facebook login with existing lazy login");
                        ABOBaseActivity.this.putUser(true);
                    } else {
                        ABOLog.d(TAG, "fresh facebook login without existing lazy login");
                        ABOBaseActivity.this.postUser();
                    }
                    // Sends the share only after login, because openFacebookSessionAndShare had to
                    // log in first.
                    if (inviteURL != null) {
                        shareFb(inviteURL);
                        inviteURL = null;
                    }
                }
            }

            @Override
            public void onCancel() {
                ABOLog.e(TAG, "Facebook login cancel");
                inviteURL = null;
                deactivateIndicator();
                Toast.makeText(ABOBaseActivity.this, getString(R.string.error_facebook),
                        Toast.LENGTH_SHORT).show();
                // Notifies MainActivity; for any other subclass, the activity is cast to
                // SplashActivity and that is notified.
                if(ABOBaseActivity.this instanceof MainActivity)
                    ((MainActivity) ABOBaseActivity.this).fbLoginCancel();
                else ((SplashActivity) ABOBaseActivity.this).fbLoginCancel();
            }

            @Override
            public void onError(FacebookException e) {
                if (e != null) {
                    ABOLog.e(TAG, "Facebook login failed with exception: " + e.toString());
                }
                inviteURL = null;
                deactivateIndicator();
                Toast.makeText(ABOBaseActivity.this, getString(R.string.error_facebook),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Kiip failures are ignored; a finished session may return a poptart, which is shown
        // through the Kiip fragment.
        Kiip.getInstance().startSession(new Kiip.Callback() {
            @Override
            public void onFailed(Kiip kiip, Exception e) {

            }

            @Override
            public void onFinished(Kiip kiip, Poptart poptart) {
                onPoptart(poptart);
            }
        });
    }

    /**
     * Executed on a facebook login click
     */
    public void facebookLoginClicked() {
        // The spinner stays up until a lifecycle method, a login cancel or an error dismisses it.
        activateIndicator();
        openFacebookSession();
    }

    public void openFacebookSession(){
        // Logging out first means every call starts a new login instead of reusing the current
        // Facebook session.
        facebookLoginManager.logOut();
        facebookLoginManager.logInWithPublishPermissions(this, null);
    }

    public void openFacebookSessionAndShare(String inviteURL) {
        this.inviteURL = inviteURL;
        openFacebookSession();
    }

    /**
     * Clears the in-memory token and id as well as the stored token, so isFacebookConnected
     * returns false straight away; apply writes the preference asynchronously.
     */
    public void closeFacebookSession() {
        facebookLoginManager.logOut();
        SharedPreferences.Editor editor = getSharedPreferences(
                getString(R.string.shared_prefs), Context.MODE_PRIVATE).edit();
        editor.remove(getString(R.string.fb_token_key));
        editor.apply();
        mFbAccessToken = null;
        mFbId = null;
    }

    /**
     * Both values are set only by a successful login in this activity instance; they are not
     * reloaded from preferences.
     */
    public boolean isFacebookConnected() {
        return (mFbAccessToken != null && mFbId != null);
    }

    // Hooks for subclasses
    public void putUser(boolean status) {
    }

    public void postUser() {
    }

    /**
     * Posted to the UI thread, so background callbacks can call it. The dialog is created once
     * through MyProgressDialog.show and later only re-shown if it is hidden.
     */
    public void activateIndicator() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog == null) {
                    mProgressDialog = MyProgressDialog.show(ABOBaseActivity.this, "", "");
                }
                if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }
            }
        });
    }

    /**
     * Unlike activateIndicator, this runs on the calling thread, so callers must already be on the
     * UI thread.
     */
    public void deactivateIndicator() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public void shareFb(String inviteURL) {
        // If the share dialog cannot show link content, nothing is shared and no message is given.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle("RewardApp - Earn Free Gift Cards")
                    .setContentDescription("Click here to get 50 credits for free!")
                    .setContentUrl(Uri.parse(inviteURL))
                    .build();

            shareDialog.show(linkContent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the Facebook login callback registered in onCreate would never
        // be called.
        callback.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        SwrveSDK.onLowMemory();
    }

    @Override
    public void onResume() {
        super.onResume();
        deactivateIndicator();
        // Events are requested only for a logged-in app user holding an auth token.
        if (DroidBountyApplication.getAppUser() != null
                && DroidBountyApplication.getAppUser().getAuthToken() != null) {
            eventsManager.getEvents();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        SwrveSDK.onPause();
        deactivateIndicator();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ending a session can also return a poptart, which is shown the same way as at start.
        Kiip.getInstance().endSession(new Kiip.Callback() {
            @Override
            public void onFailed(Kiip kiip, Exception e) {

            }

            @Override
            public void onFinished(Kiip kiip, final Poptart poptart) {
                onPoptart(poptart);
            }
        });

        deactivateIndicator();
    }

    public void onPoptart(Poptart poptart) {
        // Depends on mKiipFragment having been found or added in onCreate.
        mKiipFragment.showPoptart(poptart);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SwrveSDK.onDestroy(this);
        deactivateIndicator();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SwrveSDK.onNewIntent(intent);
    }

    @Override
    public void onEventsSuccessCallback(EventsData mEventsData) {
        // Each downloaded event is only logged by name; nothing else is done with the events here.
        for(ABOEvent event : mEventsData.getEvents()) {
            ABOLog.w(TAG, "onEventsSuccessCallback() Event: " + event.getName());
        }
    }

    @Override
    public void onEventsFailedCallback() {
        ABOLog.w(TAG, "onEventsFailedCallback() failed to download events!");
    }

    // Hook for subclasses
    public void retryConnection() {
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context
                .CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager
                .getActiveNetworkInfo().isConnected();
    }

    public void showNoInternet() {
        // Handler() binds to the calling thread's looper, so this must be called from a thread
        // with a looper, normally the main thread.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {

                ABONoInternetDialog dialog = (ABONoInternetDialog) ABOBaseActivity.this
                        .getSupportFragmentManager()
                        .findFragmentByTag("fragment_no_internet");

                // Checks the tag first so repeated calls do not stack several no-internet dialogs.
                if (dialog == null || !dialog.isAdded()) {
                    ABONoInternetDialog noInternetDialog = ABONoInternetDialog.newInstance();
                    /** Instantiating FragmentTransaction object for Dialog Fragment**/
                    FragmentTransaction mTransaction = ABOBaseActivity.this
                            .getSupportFragmentManager()
                            .beginTransaction();
                    mTransaction.add(noInternetDialog, "fragment_no_internet");
                    // commitAllowingStateLoss lets the dialog be added even after the activity's
                    // state has been saved.
                    mTransaction.commitAllowingStateLoss();
                }
            }
        });

    }

    public void showFAQ() {
        Intent intent = new Intent(this, FAQActivity.class);
        startActivity(intent);
    }

    public void showFAQGiftcardRejected() {
        // Sets the Zendesk subject first, so a request sent from these articles uses the FAQ
        // subject.
        configureContactInfo(getString(R.string.action_faq));
        new SupportActivity.Builder()
                .listArticlesByLabels("rejected")
                .show(this);
    }

    public void showContactUs() {
        configureContactInfo(getString(R.string.action_contact));
        startActivity(new Intent(this, ContactZendeskActivity.class));
    }

    public void showTermsOfService() {
        Intent intent = new Intent(this, WebViewActivity.class);
        // The terms URL comes from resources and is passed to WebViewActivity under the "url"
        // extra.
        String url = getResources().getString(R.string.url_tos);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * Sets the Zendesk request subject and the single tag "android". When an app user exists, it
     * also attaches the invite code and user id as custom fields; otherwise it leaves the custom
     * fields unchanged.
     */
    public void configureContactInfo(final String subject) {
        ZendeskConfig.INSTANCE.setContactConfiguration(new BaseZendeskFeedbackConfiguration() {
            @Override
            public List<String> getTags() {
                return new ArrayList<String>() {{
                    add("android");
                }};
            }

            @Override
            public String getRequestSubject() {
                return subject;
            }
        });

        if(DroidBountyApplication.getAppUser() != null) {
            String inviteCode = DroidBountyApplication.getAppUser().getInviteCode();
            CustomField customField1 = new CustomField(23940853L,
                    inviteCode);

            String userid = String.valueOf(DroidBountyApplication.getAppUser().getId());
            CustomField customField2 = new CustomField(31520037L, userid);

            ZendeskConfig.INSTANCE.setCustomFields(
                    Arrays.asList(customField1, customField2));
        }
    }
}

package net.telrerio.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.swrve.sdk.SwrveSDK;

import net.telrerio.android.model.AppUserData;
import net.telrerio.android.net.managers.ABOUserManager;
import net.telrerio.android.ui.base.ABOBaseActivity;

/**
 * The main screen, opened by SplashActivity once the user is signed in: the toolbar with the
 * user's credits above the app's sections.
 */
public class MainActivity extends ABOBaseActivity
        implements ABOUserManager.UserCallback, ABOUserManager.PutUserCallback {

    private ABOUserManager userManager;
    private TextView creditsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        creditsView = findViewById(R.id.toolbar_credits);

        userManager = ABOUserManager.getInstance(this);
        userManager.setPutUserCallback(this);
        updateCredits();
    }

    /**
     * Shows the credits of the user that the app holds now.
     */
    public void updateCredits() {
        if (DroidBountyApplication.getAppUser() != null) {
            creditsView.setText(String.valueOf(DroidBountyApplication.getAppUser().getCredits()));
        }
    }

    /**
     * Fetches the user again and shows the credits it has now.
     */
    public void updateUserData() {
        userManager.getUser(this);
    }

    @Override
    public void onUserSuccessCallback(AppUserData appUserData) {
        updateCredits();
    }

    @Override
    public void onUserFailedCallback(VolleyError error) {
    }

    /**
     * A Facebook login started here links the account of the stored user.
     */
    @Override
    public void putUser(boolean facebookUpdate) {
        userManager.putUser(mFbId, mFbAccessToken, getScreenSize());
    }

    @Override
    public void postUser() {
        userManager.setUserCallback(this);
        userManager.postUser(mFbId, mFbAccessToken, getScreenSize(), SwrveSDK.getUserId());
    }

    @Override
    public void onPutUserSuccessCallback(AppUserData appUserData) {
        DroidBountyApplication.setAppUser(appUserData.getUser());
        SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.shared_prefs), Context.MODE_PRIVATE).edit();
        editor.putString(getString(R.string.user_auth_token_key), appUserData.getUser().getAuthToken());
        editor.apply();
        deactivateIndicator();
        updateCredits();
        fbLoginSuccess();
    }

    @Override
    public void onPutUserFailedCallback(VolleyError error) {
        deactivateIndicator();
        fbLoginCancel();
    }

    public void fbLoginSuccess() {
    }

    public void fbLoginCancel() {
    }

    private String getScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y + "x" + size.x;
    }
}

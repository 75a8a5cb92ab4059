/*
 * Drives the sign-in flow against the BackendServer held in server. It covers guest sign-in, reuse
 * of a stored token after a new process, Facebook login from the splash screen and from an
 * existing guest, a cancelled Facebook login, the update prompt, a blocked or badly signed user,
 * and the retry dialogs for no network and a failed version check. Each test works SplashActivity
 * or MainActivity through Robolectric shadows, then checks both the screen and what the server
 * holds under the token that storedToken reads back. Tests that change the server catalogue put
 * the value back in a finally block, so later tests start from the usual catalogue.
 */
package net.telrerio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;

import net.telrerio.android.ui.WebViewActivity;
import net.telrerio.android.ui.dialogs.ABONoInternetDialog;
import net.telrerio.android.ui.dialogs.ABOUserBlockedDialog;
import net.telrerio.backend.BackendServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTestCase {

    @Test
    public void guestSignInCreatesUserAndShowsItsCredits() {
        // The toolbar must show 50, the balance a freshly created guest starts with; VideosTest
        // counts its rewards up from the same 50.
        MainActivity main = signInAsGuest();

        // A non-null user proves the token kept on the device is one the server issued.
        BackendServer.User user = server.user(storedToken());
        assertNotNull(user);
        assertEquals("50", ((TextView) main.findViewById(R.id.toolbar_credits)).getText().toString());
    }

    @Test
    public void storedTokenSignsInWithoutTapping() throws Exception {
        signInAsGuest();
        String token = storedToken();
        // Starting a new process after sign-in means the next launch can only know the user
        // through the stored token.
        startProcess();

        SplashActivity splash = launch();
        // Both login buttons are hidden, so the splash took the stored-token path without waiting
        // for a choice.
        assertEquals(View.GONE, splash.findViewById(R.id.login_button_lazy).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.login_button_facebook).getVisibility());
        followToMain(splash);

        // The same token after the restart shows that no second user was created.
        assertEquals(token, DroidBountyApplication.getAppUser().getAuthToken());
        // The contest and the country list arrive after sign-in, so both are awaited before the
        // first country is read.
        waitFor(() -> DroidBountyApplication.getContest() != null && !DroidBountyApplication.getCountries().isEmpty());
        assertEquals("US", DroidBountyApplication.getCountries().get(0).getCode());
        // Once the splash has led to main, it has no further activity start pending.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void facebookSignInPostsTheFacebookUser() {
        SplashActivity splash = launch();
        splash.findViewById(R.id.login_button_facebook).performClick();
        // The Facebook button starts the login screen for a result; the test answers that request
        // itself with RESULT_OK and an empty intent.
        Intent login = shadowOf(splash).getNextStartedActivityForResult().intent;
        shadowOf(splash).receiveResult(login, Activity.RESULT_OK, new Intent());
        followToMain(splash);

        BackendServer.User user = server.user(storedToken());
        // The server user must carry the Facebook user id of the access token that is now current.
        assertEquals(AccessToken.getCurrentAccessToken().getUserId(), user.getFbUid());
        assertTrue(DroidBountyApplication.getAppUser().getConnectedWithFacebook());
    }

    @Test
    public void facebookLoginWithStoredTokenPutsTheUser() {
        MainActivity main = signInAsGuest();
        BackendServer.User user = server.user(storedToken());
        // Connecting Facebook from an account that is already signed in.
        main.facebookLoginClicked();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> DroidBountyApplication.getAppUser().getConnectedWithFacebook());

        assertEquals(AccessToken.getCurrentAccessToken().getUserId(), user.getFbUid());
        // The stored token still maps to the same server user, so the guest account was updated
        // and not replaced.
        assertEquals(user, server.user(storedToken()));
    }

    @Test
    public void facebookCancelLeavesTheLoginChoices() {
        SplashActivity splash = launch();
        splash.findViewById(R.id.login_button_facebook).performClick();
        // A cancelled login returns null data, which must not be read as a result.
        shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        waitFor(() -> true);

        // After the cancel, no token is stored, a toast shows error_facebook, the last dialog is
        // closed and the splash stays open with its login choices visible.
        assertNull(storedToken());
        assertEquals(splash.getString(R.string.error_facebook), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.login_button_lazy).getVisibility());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void outdatedVersionAsksForTheUpdate() {
        // With current_version raised to 2.0 the lazy login must end in the update prompt; the
        // finally block puts back 1.0, the value the other tests rely on.
        server.catalogue().addProperty("current_version", "2.0");
        try {
            SplashActivity splash = launch();
            splash.findViewById(R.id.login_button_lazy).performClick();
            // ProgressDialog extends AlertDialog, so the spinner is excluded to reach the real
            // prompt.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("New Version Available", shadowOf(dialog).getTitle().toString());
            // Accepting opens WebViewActivity with the update address and finishes the splash.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> true);

            Intent update = shadowOf(splash).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), update.getComponent().getClassName());
            assertEquals("https://rewardapp.example/update", update.getStringExtra("url"));
            assertTrue(splash.isFinishing());

            // A second launch shows a new prompt without any tap; declining it finishes the splash
            // and starts nothing.
            SplashActivity declined = launch();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            waitFor(() -> true);
            assertTrue(declined.isFinishing());
            assertNull(shadowOf(declined).getNextStartedActivity());
        } finally {
            server.catalogue().addProperty("current_version", "1.0");
        }
    }

    @Test
    public void unknownUserIsBlockedAndBadSignatureFailsLogin() {
        // A token the server has no user for must lead to the user-blocked dialog tagged
        // fragment_user_block.
        context().getSharedPreferences(context().getString(R.string.shared_prefs), Context.MODE_PRIVATE).edit()
                .putString(context().getString(R.string.user_auth_token_key), "unknown-token").commit();
        SplashActivity blocked = launch();
        waitFor(() -> blocked.getSupportFragmentManager().findFragmentByTag("fragment_user_block") != null);
        assertTrue(blocked.getSupportFragmentManager().findFragmentByTag("fragment_user_block") instanceof ABOUserBlockedDialog);

        // Replacing the server's app key makes the app's signed requests fail, so login ends in
        // login_failed; the finally block puts the usual key back.
        server.catalogue().getAsJsonObject("keys").addProperty("app-key-android", "another-secret");
        try {
            SplashActivity refused = launch();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(refused.getString(R.string.login_failed),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

            AlertDialog loginFailed = ShadowAlertDialog.getLatestAlertDialog();
            // Calling putUser(false) retries the login, which must fail again with a new dialog
            // and leave no spinner showing.
            refused.putUser(false);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != loginFailed);
            assertEquals(refused.getString(R.string.login_failed),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(shown -> shown instanceof ProgressDialog && shown.isShowing()));
        } finally {
            server.catalogue().getAsJsonObject("keys").addProperty("app-key-android", "app-secret-android");
        }
    }

    @Test
    public void noNetworkShowsDialogAndRetrySignsIn() {
        // The active network is saved, then cleared so the app sees itself offline, and it is put
        // back before the retry.
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashActivity splash = launch();
        splash.findViewById(R.id.login_button_lazy).performClick();
        waitFor(() -> splash.getSupportFragmentManager().findFragmentByTag("fragment_no_internet") != null);
        ABONoInternetDialog dialog = (ABONoInternetDialog) splash.getSupportFragmentManager().findFragmentByTag("fragment_no_internet");

        // The positive button of the no-internet dialog retries, and with the network back the
        // sign-in must reach main and create a server user.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        ((android.support.v7.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        followToMain(splash);
        assertNotNull(server.user(storedToken()));
    }

    @Test
    public void failedVersionCheckDismissesTheSpinnerAndOffersRetry() {
        // Without current_version the version check fails; the app must close its spinner and
        // offer the same retry dialog as when offline.
        server.catalogue().remove("current_version");
        SplashActivity splash = launch();
        splash.findViewById(R.id.login_button_lazy).performClick();
        waitFor(() -> splash.getSupportFragmentManager().findFragmentByTag("fragment_no_internet") != null);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(shown -> shown instanceof ProgressDialog && shown.isShowing()));

        // The version is restored before retrying, so the retry can succeed and reach main.
        server.catalogue().addProperty("current_version", "1.0");
        ABONoInternetDialog dialog = (ABONoInternetDialog) splash.getSupportFragmentManager().findFragmentByTag("fragment_no_internet");
        ((android.support.v7.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        followToMain(splash);
    }
}

/*
 * Invite-sharing actions for Facebook, Twitter, WhatsApp and email. The constructor stores the
 * analytics tracker and the activity in static fields, and every static method reads them, so an
 * instance must be created before any share call. Each share method first sends an Invite
 * analytics event and then builds an intent around the user's invite link. When the target app or
 * activity is missing, it falls back to a web URL, a store page or a toast.
 */
package net.telrerio.android.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.MainActivity;
import net.telrerio.android.R;

public class ABOShareActions {

    /**
     * These static fields are shared by all instances. Each new construction overwrites them with
     * the latest activity's values.
     */
    private static Tracker mTracker;
    private static Activity mCurrentActivity;

    /**
     * The activity's Application must be a DroidBountyApplication, or the cast throws
     * ClassCastException.
     */
    public ABOShareActions(Activity activity) {
        mTracker = ((DroidBountyApplication) activity.getApplication()).getDefaultTracker();
        mCurrentActivity = activity;
    }

    public static void shareFacebook() {

        mTracker.send(new HitBuilders.EventBuilder("Invite", "Invite_FacebookUrlClick").build());

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        String accessUrl = ABOShareActions.getMyInviteUrl();
        // The stored activity is cast to MainActivity, so Facebook sharing requires that the last
        // constructor call received a MainActivity. A valid, unexpired token shares at once;
        // otherwise MainActivity first opens a session.
        if (accessToken != null && !accessToken.isExpired()) {
            ((MainActivity) mCurrentActivity).shareFb(accessUrl);
        } else {
            ((MainActivity) mCurrentActivity).openFacebookSessionAndShare(accessUrl);
        }

    }

    public static void shareTwitter() {

        mTracker.send(new HitBuilders.EventBuilder("Invite", "Invite_TwitterUrlClick").build());

        String tweetUrl = "get free #iTunes, #Amazon, #Xbox and other gift cards with @ExampleRewards. Use my link for a bonus: " + ABOShareActions.getMyInviteUrl();
        Intent tweetIntent = new Intent(Intent.ACTION_SEND);
        tweetIntent.putExtra(Intent.EXTRA_TEXT, tweetUrl);
        // This type narrows the query to apps that register for it. The loop below then looks for
        // a tweet-composing activity among them.
        tweetIntent.setType("application/twitter");

        boolean resolved = false;
        PackageManager packageManager = mCurrentActivity.getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resolveInfos) {

            // Matching is on the class name suffix only, and the first match wins.
            if (resolveInfo.activityInfo.name.endsWith(".SendTweet")) {

                // An explicit component starts that activity directly, with no chooser.
                tweetIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                resolved = true;
                break;

            }

        }

        if (resolved) {

            mCurrentActivity.startActivity(tweetIntent);

        } else {

            try {

                // The text goes into a query string, so it is form-encoded first.
                String text = urlEncode("get free #iTunes, #Amazon, #Xbox and other gift cards with @ExampleRewards. Use my link for a bonus: " + ABOShareActions.getMyInviteUrl());
                String url = "https://twitter.com/intent/tweet?text=" + text;

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                List<ResolveInfo> matches = packageManager.queryIntentActivities(intent, 0);
                for (ResolveInfo info : matches) {

                    // There is no break here, so if several com.twitter packages match, the last
                    // one is pinned. If none match, no package is set and the system resolves the
                    // URL itself, for example to a browser.
                    if (info.activityInfo.packageName.toLowerCase(Locale.getDefault()).startsWith("com.twitter")) {
                        intent.setPackage(info.activityInfo.packageName);
                    }
                }

                mCurrentActivity.startActivity(intent);

            } catch (ActivityNotFoundException e) {

                // This dialog appears only when no activity at all can view the intent URL.
                AlertDialog.Builder builder = new AlertDialog.Builder(mCurrentActivity, android.R.style.Theme_DeviceDefault_Light_Dialog);
                builder.setTitle("Error: invalid URL").setMessage("Unable to open this URL").setNegativeButton("Cancel", null);
                builder.show();

            }
        }
    }

    public static void shareWhatsApp() {

        mTracker.send(new HitBuilders.EventBuilder("Invite", "Invite_WhatsAppUrlClick").build());

        // The installed check looks up the package directly. If it is present but refuses the send
        // intent, the same fallback runs.
        if (appInstalledOrNot(mCurrentActivity, "com.whatsapp")) {

            String shareBody = "Get free Amazon, Xbox, Steam and other gift cards with TelreRio. Use my link for a bonus: " + ABOShareActions.getMyInviteUrl();
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            sendIntent.setPackage("com.whatsapp");

            try {
                mCurrentActivity.startActivity(sendIntent);
            } catch (ActivityNotFoundException ex) {
                whatsAppNotInstall();

            }
        } else {

            whatsAppNotInstall();
        }
    }

    private static void whatsAppNotInstall() {

        Toast.makeText(mCurrentActivity, mCurrentActivity.getString(R.string.whatsapp_not_installed), Toast.LENGTH_SHORT).show();

        // The market scheme needs a store app. Without one, the second toast is shown instead.
        Uri uri = Uri.parse("market://details?id=com.whatsapp");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        try {
            mCurrentActivity.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mCurrentActivity, mCurrentActivity.getString(R.string.whatsapp_not_found),
                    Toast.LENGTH_SHORT).show();
        }

    }

    public static void shareMail() {

        mTracker.send(new HitBuilders.EventBuilder("Invite", "Invite_EmailClick").build());

        // With no app user, nothing happens after the analytics event, because both the invite
        // code and the link need the user.
        if (DroidBountyApplication.getAppUser() != null) {

            String text = "Check out TelreRio. You can get free gift cards and other rewards just for trying out free apps.\n";
            text += "If you enter my invite code or follow my invite link you will get 50 free credits to begin.\n\n";
            text += "Invite link: " + ABOShareActions.getMyInviteUrl() + "\n";
            text += "Invite code: " + DroidBountyApplication.getAppUser().getInviteCode() + "\n\n";

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            // A single empty address leaves the recipient for the user to fill in the mail client.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Earn free Gift Cards for trying free apps");
            emailIntent.putExtra(Intent.EXTRA_TEXT, text);
            try {
                // The chooser lets the user pick among the apps that accept message/rfc822.
                mCurrentActivity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(mCurrentActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }

        }
    }

    public static String getMyInviteUrl() {

        if (DroidBountyApplication.getAppUser() != null) {
            return "http://invite.example/" + DroidBountyApplication.getAppUser().getInviteCode();
        } else {
            return "http://invite.example/";
        }

    }

    private static String urlEncode(String s) {
        try {

            // This is form encoding: spaces become +, # becomes %23 and @ becomes %40.
            return URLEncoder.encode(s, "UTF-8");

        } catch (UnsupportedEncodingException e) {

            ABOLog.e("InviteFragment", "UTF-8 should always be supported" + e.getLocalizedMessage());
            // If encoding fails, the error is logged under InviteFragment and then rethrown
            // unchecked, so callers need no checked exception.
            throw new RuntimeException("URLEncoder.encode() failed for " + s);

        }
    }

    public static boolean appInstalledOrNot(Context context, String uri) {
        PackageManager packageManager = context.getPackageManager();
        boolean app_installed;

        try {
            // The second argument is used as a package name. Only whether the lookup throws
            // matters, and the returned info is discarded.
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;

        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;

        }

        return app_installed;
    }
}

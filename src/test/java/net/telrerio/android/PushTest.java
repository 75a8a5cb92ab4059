/*
 * Feeds push payloads to the app's message services and checks where they lead. FCM data messages
 * are built from key and value pairs and handed to a new ABOFcmMessagingService; a MainActivity
 * built afterwards must then show the pushed tab or dialog, or a notification must be posted. The
 * GCM path is driven by hand from its receiver to the intent service it starts, and deep links are
 * opened through SplashActivity and MainActivity. Every test signs in a guest first, so the server
 * has a user whose events and device token can be checked.
 */
package net.telrerio.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import net.telrerio.android.fcm.ABOFcmMessagingService;
import net.telrerio.android.gcm.GcmIntentService;
import net.telrerio.android.gcm.SwrveIdentifyPushesGcmReceiver;
import net.telrerio.android.ui.common.ConditionalBonusUtils;
import net.telrerio.android.ui.common.TabLayout;
import net.telrerio.android.ui.dialogs.ABOCollectConditionalBonusDialog;
import net.telrerio.android.ui.dialogs.ABOConditionalBonusDialog;
import net.telrerio.android.ui.fragments.TargetsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestCase {

    private void push(String... keysAndValues) {
        Bundle data = new Bundle();
        // Arguments are read as key, value pairs; an odd count makes the last key reach past the
        // array and throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // A new service is created for each push, so no state is carried between pushes through
        // the service object.
        Robolectric.buildService(ABOFcmMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private String selectedSection(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.tabs);
        return tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString();
    }

    private Notification onlyNotification() {
        // Returns the first posted notification and throws if nothing was posted.
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
    }

    @Test
    public void bonusPushOpensBonusesAndOffersTheMission() {
        signInAsGuest();
        push("_p", "1234", "tab", "bonus", "bonus_code", "M300");

        // The activity is built after the push, so it can only pick up the pushed tab and bonus
        // when it starts.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main.getString(R.string.bonuses), selectedSection(main));
        ABOConditionalBonusDialog mission = dialog(main, ABOConditionalBonusDialog.class);
        assertEquals("Download 1 App", ConditionalBonusUtils.checkThereIsBannerMessage(DroidBountyApplication.getCurrentMessages())
                .getContent().getTitle());
        mission.getView().findViewById(R.id.btn_collect).performClick();
        ABOCollectConditionalBonusDialog collect = dialog(main, ABOCollectConditionalBonusDialog.class);
        collect.getView().findViewById(R.id.btn_collect).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(ABOCollectConditionalBonusDialog.class.getSimpleName()) == null);
        // Collecting the mission leaves "noMissionId" in the specialMissionId preference.
        assertEquals("noMissionId", context().getSharedPreferences(context().getString(R.string.shared_prefs), Context.MODE_PRIVATE)
                .getString("specialMissionId", null));
    }

    @Test
    public void aMissionRestoredInANewProcessOnlyCloses() throws Exception {
        signInAsGuest();
        push("_p", "1234", "tab", "bonus", "bonus_code", "M300");
        // The controller goes into the shared mainController field before the activity is
        // recreated below.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        dialog(mainController.get(), ABOConditionalBonusDialog.class);

        MainActivity main = restoreMainInNewProcess(ABOConditionalBonusDialog.class);
        dialog(main, ABOConditionalBonusDialog.class).getView().findViewById(R.id.btn_collect).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(ABOConditionalBonusDialog.class.getSimpleName()) == null);
        // In the restored process, collecting only closes the mission dialog and never opens the
        // collect dialog.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(ABOCollectConditionalBonusDialog.class.getSimpleName()));
    }

    @Test
    public void playEarnPushOpensItsPageAndAPlainPushNotifies() {
        signInAsGuest();
        push("_p", "1235", "tab", "play_earn");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TargetsFragment targets = fragment(main.getSupportFragmentManager(), TargetsFragment.class);
        assertEquals(main.getString(R.string.targets), selectedSection(main));
        waitFor(() -> targets.getViewPager().getAdapter() != null && targets.getViewPager().getCurrentItem() == targets.getPlayAndEarnPosition());

        push("tab", "rewards");
        // A push with only a tab and no notification fields posts nothing.
        assertTrue(shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        push("gcm.notification.title", "New offers", "gcm.notification.body", "Come and see");
        Notification notification = onlyNotification();
        // The title and body keys produce a notification on standard_channel that opens
        // SplashActivity.
        assertEquals("standard_channel", notification.getChannelId());
        assertEquals("New offers", shadowOf(notification).getContentTitle().toString());
        assertEquals(SplashActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void gcmPushPostsItsEventAndOpensTheMainScreen() throws Exception {
        signInAsGuest();
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "Your gift is ready").putExtra("push_notification_id", "pn-7");
        new SwrveIdentifyPushesGcmReceiver().onReceive(context(), message);
        // The receiver does not handle the message itself; it starts GcmIntentService, whose
        // intent is taken here and passed on below.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());

        GcmIntentService service = Robolectric.buildService(GcmIntentService.class, started).create().get();
        // onHandleIntent is not public, so it is called through reflection on the started intent.
        Method handle = GcmIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, started);

        waitFor(() -> !server.user(storedToken()).getEvents().isEmpty());
        assertEquals("push_notification_received", server.user(storedToken()).getEvents().get(0).get("name").getAsString());
        Intent opened = shadowOf(onlyNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The notification hands the push id on to MainActivity as an extra, and the received
        // event must already be on the server.
        assertEquals("pn-7", opened.getStringExtra("push_notification_id"));
    }

    @Test
    public void aNewTokenReachesTheServerOnTheNextUserUpdate() {
        MainActivity main = signInAsGuest();
        Robolectric.buildService(ABOFcmMessagingService.class).create().get().onNewToken("token-42");
        // A new token is not sent at once; it stays off the server until the next user update.
        assertNull(server.user(storedToken()).getDeviceToken());

        main.facebookLoginClicked();
        // The Facebook login result causes a user update, and that update carries the token to the
        // server.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, new Intent());
        waitFor(() -> "token-42".equals(server.user(storedToken()).getDeviceToken()));
    }

    @Test
    public void deepLinksOpenTheirSections() {
        signInAsGuest();
        // The invite link goes through SplashActivity first, and followToMain supplies the
        // MainActivity it leads to.
        MainActivity invite = followToMain(Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("telrerio://invite_friend"))).setup().get());
        assertEquals(invite.getString(R.string.invite), selectedSection(invite));

        // The play_earn link given straight to MainActivity selects the targets tab and the
        // play-and-earn page of its pager.
        MainActivity playEarn = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("telrerio://play_earn"))).setup().get();
        assertEquals(playEarn.getString(R.string.targets), selectedSection(playEarn));
        TargetsFragment targets = fragment(playEarn.getSupportFragmentManager(), TargetsFragment.class);
        waitFor(() -> targets.getViewPager() != null && targets.getViewPager().getAdapter() != null
                && targets.getViewPager().getCurrentItem() == targets.getPlayAndEarnPosition());
    }
}

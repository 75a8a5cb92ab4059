/*
 * Covers the daily gift on the main screen. It checks redeeming the box once an offer counts as
 * completed, the streak dialog that follows, and a gift dialog restored in a new process while the
 * server is stopped. It also checks the locked box for a user with no completed offers and the
 * gift notification's intent. Each test signs in as a guest, and dialog waits until a fragment
 * tagged with the dialog's class name has a view.
 */
package net.telrerio.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import net.telrerio.android.ui.common.AlarmReceiver;
import net.telrerio.android.ui.dialogs.ABODailyGiftDialog;
import net.telrerio.android.ui.dialogs.ABODailyGiftSuccessDialog;
import net.telrerio.android.ui.dialogs.ABOStreakDialog;
import net.telrerio.backend.BackendServer;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DailyGiftTest extends AppTestCase {

    /** An offer completed and collected before, which unlocks the gift. */
    private void oneCompletedOffer() {
        // The count is written before sign-in, so the app finds one completed offer when it builds
        // the gift dialog.
        context().getSharedPreferences(context().getString(R.string.shared_prefs), Context.MODE_PRIVATE).edit()
                .putInt("completedOffers", 1).commit();
    }

    @Test
    public void redeemingTheBoxCreditsItThenTheStreakShowsTheNextOne() {
        oneCompletedOffer();
        MainActivity main = signInAsGuest();
        ABODailyGiftDialog gift = dialog(main, ABODailyGiftDialog.class);
        gift.getView().findViewById(R.id.iv_gitbox).performClick();

        ABODailyGiftSuccessDialog success = dialog(main, ABODailyGiftSuccessDialog.class);
        // A guest starts with 50 credits, as the locked-box test checks on the server, so the gift
        // of 10 brings the toolbar to 60.
        assertEquals("+10", ((TextView) success.getView().findViewById(R.id.rtv_success_credits)).getText().toString());
        waitFor(() -> "60".contentEquals(((TextView) main.findViewById(R.id.toolbar_credits)).getText()));
        success.getView().findViewById(R.id.btn_collect).performClick();

        ABOStreakDialog streak = dialog(main, ABOStreakDialog.class);
        waitFor(() -> ((TextView) streak.getView().findViewById(R.id.rtv_countdown)).getText().length() > 0);
        assertEquals(main.getString(R.string.day, 1), ((TextView) streak.getView().findViewById(R.id.layout_day_1).findViewById(R.id.rtv_day)).getText().toString());
        // After the first redeem, giftDay is stored as 1. The 0 here is only the default when the
        // key is unset.
        assertEquals(1, context().getSharedPreferences(context().getString(R.string.shared_prefs), Context.MODE_PRIVATE).getInt("giftDay", 0));

        // A turn of the device rebuilds the streak; the countdown of the old one ends with it.
        mainController.recreate();
        // Advancing the clock a day and idling runs every delayed task due by then, including any
        // countdown step of the old streak dialog. The test has no assert and passes as long as
        // running these tasks throws nothing.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aGiftRestoredInANewProcessWithoutTheServerOnlyCloses() throws Exception {
        oneCompletedOffer();
        dialog(signInAsGuest(), ABODailyGiftDialog.class);
        // The new process cannot reach the server, so nothing hands the restored gift a listener.
        BackendServer.stop();
        // Because the dialog class's static fields are cleared before the restore, the restored
        // dialog cannot reach anything the old process kept there.
        MainActivity main = restoreMainInNewProcess(ABODailyGiftDialog.class);
        ABODailyGiftDialog restored = dialog(main, ABODailyGiftDialog.class);
        restored.getView().findViewById(R.id.iv_gitbox).performClick();
        // Without a listener, the tap is expected only to dismiss the dialog, which removes its
        // tagged fragment.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(ABODailyGiftDialog.class.getSimpleName()) == null);
    }

    @Test
    public void withoutACompletedOfferTheGiftIsLocked() {
        MainActivity main = signInAsGuest();
        ABODailyGiftDialog gift = dialog(main, ABODailyGiftDialog.class);
        // A locked box gets no click listener at all, and the user's credits on the server stay at
        // the starting 50.
        assertFalse(gift.getView().findViewById(R.id.iv_gitbox).hasOnClickListeners());
        assertEquals(android.view.View.VISIBLE, gift.getView().findViewById(R.id.iv_giftbox_locked).getVisibility());
        assertEquals(50, server.user(storedToken()).getCredits());
    }

    @Test
    public void theGiftNotificationOpensTheGiftBox() {
        signInAsGuest();
        // Calling onReceive directly delivers the alarm without scheduling it.
        new AlarmReceiver().onReceive(context(), new Intent(context(), AlarmReceiver.class));
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("standard_channel", notification.getChannelId());
        assertEquals(context().getString(R.string.notification_title_day2), shadowOf(notification).getContentTitle().toString());

        // getSavedIntent reads the intent wrapped in the notification's PendingIntent. That intent
        // must carry notification_gift_available set to true.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(opened.getBooleanExtra("notification_gift_available", false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        // The gift dialog shown at start is removed first, so finding it again after onNewIntent
        // shows that the new intent opened it.
        main.getSupportFragmentManager().beginTransaction()
                .remove(dialog(main, ABODailyGiftDialog.class)).commitNow();
        main.onNewIntent(opened);
        dialog(main, ABODailyGiftDialog.class);
    }
}

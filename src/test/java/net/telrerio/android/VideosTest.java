/*
 * Tests the Videos tab of MainActivity and the dialogs around video rewards. It covers the listed
 * video offers and the video-on-demand row, collecting its reward, and the cooldown after the
 * allowed views. It also covers restoring the cooldown bubble and the video dialog in a new
 * process, and collecting a completed offer at the next start. The tests share state through the
 * app's SharedPreferences, which hold the count and time of videos watched and the completed
 * offers, and through the server's credits, which start from the guest balance of 50.
 * completeOfferOfClick posts a completion for a click id straight to the backend, as an
 * advertiser's server would.
 */
package net.telrerio.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.telrerio.android.ui.dialogs.ABOCollectDialog;
import net.telrerio.android.ui.dialogs.ABONewVideoDialog;
import net.telrerio.android.ui.dialogs.ABOVideoDialog;
import net.telrerio.android.ui.fragments.bonuses.BonusesFragment;
import net.telrerio.android.ui.fragments.targets.DownloadsFragment;
import net.telrerio.backend.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideosTest extends AppTestCase {

    private DownloadsFragment videosPage(MainActivity main) {
        // Position 2 is the Videos page; it is ready once its view shows the video-on-demand
        // title.
        waitFor(() -> {
            ViewPager pager = main.findViewById(R.id.target_pager);
            if (pager == null || pager.getAdapter() == null) {
                return false;
            }
            View page = ((Fragment) pager.getAdapter().instantiateItem((ViewGroup) pager, 2)).getView();
            return page != null && findText(page, main.getString(R.string.video_on_demand_title)) != null;
        });
        ViewPager pager = main.findViewById(R.id.target_pager);
        return (DownloadsFragment) pager.getAdapter().instantiateItem((ViewGroup) pager, 2);
    }

    private View videoOnDemandRow(DownloadsFragment page) {
        // The row is the parent of the credits value layout; tests click it and read its
        // creditsTextView.
        return (View) page.getView().findViewById(R.id.ll_video_on_demand_credits_value).getParent();
    }

    private SharedPreferences prefs() {
        return context().getSharedPreferences(context().getString(R.string.shared_prefs), Context.MODE_PRIVATE);
    }

    /** The advertiser reports the offer completed, as its server does after the user's click. */
    private void completeOfferOfClick(String clickId) throws Exception {
        // Sends click_id and network_key as a form body to the postbacks endpoint and requires
        // HTTP 200.
        HttpURLConnection connection = (HttpURLConnection) new URL(BackendServer.BASE_URL + "api/v2/postbacks").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("click_id=" + clickId + "&network_key=video-network-key").getBytes("UTF-8"));
        }
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    public void videosPageListsVideoOffersAndTheVideoOnDemandRow() {
        MainActivity main = signInAsGuest();
        DownloadsFragment page = videosPage(main);
        // Only p2 is a video offer; onDemandVideo is the extra row the page adds.
        assertEquals("[p2, onDemandVideo]", offerIds(page.getView().findViewById(R.id.offerListView)).toString());
        waitFor(() -> "10".contentEquals(((TextView) videoOnDemandRow(page).findViewById(R.id.creditsTextView)).getText()));

        // The user leaves within a moment of selecting the tab: no video on demand is offered.
        ViewPager pager = main.findViewById(R.id.target_pager);
        // Selecting the tab and leaving at once, then letting the main looper run one second, must
        // leave hasShownVideoOnDemand unset.
        pager.setCurrentItem(2);
        leaveMain();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(!prefs().getBoolean("hasShownVideoOnDemand", false));
    }

    @Test
    public void watchingAVideoOnDemandCreditsItsReward() {
        MainActivity main = signInAsGuest();
        DownloadsFragment page = videosPage(main);
        waitFor(() -> "10".contentEquals(((TextView) videoOnDemandRow(page).findViewById(R.id.creditsTextView)).getText()));
        // Clicking the row credits the server at once: 50 + 10 = 60 before Collect is pressed.
        videoOnDemandRow(page).performClick();

        ABOCollectDialog collect = dialog(main, ABOCollectDialog.class);
        assertEquals("10", ((TextView) collect.getView().findViewById(R.id.tv_collect_credits)).getText().toString());
        assertEquals(60, server.user(storedToken()).getCredits());
        collect.getView().findViewById(R.id.btn_collect).performClick();
        // Collect brings the toolbar to 60, counts one video watched and stores a non-zero
        // timestamp for it.
        waitFor(() -> "60".contentEquals(((TextView) main.findViewById(R.id.toolbar_credits)).getText()));
        assertEquals(1, prefs().getInt("numberOfVideosOnDemandWatched", 0));
        assertTrue(prefs().getLong("videoOnDemandLastTimestamp", 0) > 0);
    }

    @Test
    public void afterTheAllowedVideosTheRowCoolsDown() {
        signInAsGuest();
        // Two videos watched just now puts the row in cooldown; a new MainActivity is built so it
        // reads these values when it starts.
        prefs().edit().putInt("numberOfVideosOnDemandWatched", 2).putLong("videoOnDemandLastTimestamp", System.currentTimeMillis()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DownloadsFragment page = videosPage(main);
        View cooldown = page.getView().findViewById(R.id.ll_on_demand_cooldown);
        waitFor(() -> ((TextView) page.getView().findViewById(R.id.tv_video_on_demand_timer)).getText().length() > 0);
        assertEquals(View.VISIBLE, cooldown.getVisibility());

        // The first click shows the new-video dialog; after it is dismissed, a second click shows
        // none, and the balance stays at 50.
        videoOnDemandRow(page).performClick();
        dialog(main, ABONewVideoDialog.class).dismiss();
        waitFor(() -> true);
        videoOnDemandRow(page).performClick();
        waitFor(() -> true);
        assertNull(main.getSupportFragmentManager().findFragmentByTag(ABONewVideoDialog.class.getSimpleName()));
        assertEquals(50, server.user(storedToken()).getCredits());
    }

    @Test
    public void theCooldownBubbleIsRestoredInANewProcess() throws Exception {
        signInAsGuest();
        prefs().edit().putInt("numberOfVideosOnDemandWatched", 2).putLong("videoOnDemandLastTimestamp", System.currentTimeMillis()).commit();
        // Same cooldown state as above, with the controller kept so the activity can be restored
        // in a new process.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        DownloadsFragment page = videosPage(mainController.get());
        waitFor(() -> ((TextView) page.getView().findViewById(R.id.tv_video_on_demand_timer)).getText().length() > 0);
        videoOnDemandRow(page).performClick();
        dialog(mainController.get(), ABONewVideoDialog.class);
        // The restored bubble measures itself against its own activity.
        assertTrue(dialog(restoreMainInNewProcess(ABONewVideoDialog.class), ABONewVideoDialog.class).getView().findViewById(R.id.view_padding_top).getLayoutParams().width > 0);
    }

    @Test
    public void anUncollectedOfferIsShownOnceAndItsVideoMayWait() throws Exception {
        MainActivity first = signInAsGuest();
        // Takes the survey bonus, then reports it completed using the click id from the link. For
        // a link ending in click_id=42, replaceAll drops everything up to click_id= and leaves 42.
        BonusesFragment bonuses = fragment(first.getSupportFragmentManager(), BonusesFragment.class);
        waitFor(() -> bonuses.getView() != null && findText(bonuses.getView(), "Answer a short survey") != null);
        tapText(bonuses.getView(), "Answer a short survey");
        ((net.telrerio.android.ui.dialogs.ABOBonusDialog) bonuses.getChildFragmentManager().findFragmentByTag("fragment_bonus_detail"))
                .getView().findViewById(R.id.take_offer_button).performClick();
        Intent offer = waitForStart(first);
        completeOfferOfClick(offer.getStringExtra("url").replaceAll(".*click_id=", ""));

        // After a new process the collect dialog names the completed survey, and collecting it
        // sets completedOffers to 1.
        startProcess();
        MainActivity main = followToMain(launch());
        ABOCollectDialog collect = dialog(main, ABOCollectDialog.class);
        assertEquals("Answer a short survey", ((TextView) collect.getView().findViewById(R.id.tv_collect_text_offer)).getText().toString());
        collect.getView().findViewById(R.id.btn_collect).performClick();
        assertEquals(1, prefs().getInt("completedOffers", 0));

        // The video dialog follows the collect dialog.
        dialog(main, ABOVideoDialog.class);
        // Restored in a new process, the video dialog has no callback, and its button only closes it.
        MainActivity restored = restoreMainInNewProcess(ABOVideoDialog.class);
        dialog(restored, ABOVideoDialog.class).getView().findViewById(R.id.btn_maybe_another_time).performClick();
        waitFor(() -> restored.getSupportFragmentManager().findFragmentByTag(ABOVideoDialog.class.getSimpleName()) == null);
        // The balance must reach 150, both on screen and on the server: 100 above the guest's
        // starting 50.
        waitFor(() -> "150".contentEquals(((TextView) restored.findViewById(R.id.toolbar_credits)).getText()));
        assertEquals(150, server.user(storedToken()).getCredits());

        // A further new process shows no collect dialog, so a collected offer is offered only
        // once.
        startProcess();
        MainActivity again = followToMain(launch());
        waitFor(() -> true);
        assertNull(again.getSupportFragmentManager().findFragmentByTag(ABOCollectDialog.class.getSimpleName()));
    }

    private Intent waitForStart(MainActivity main) {
        // Peeking waits without taking the intent; getNextStartedActivity then takes it.
        waitFor(() -> org.robolectric.Shadows.shadowOf(main).peekNextStartedActivity() != null);
        return org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
    }
}

/*
 * Drives the bonuses section of the main screen as a signed-in guest. The tests check which rows
 * the offer list shows, how taking an offer opens its link, how joining the contest behaves on the
 * first and second try, and that pull-to-refresh reloads the list. Tests that edit the server's
 * catalogue in place restore it in finally blocks, even when an assertion fails. Rows are read by
 * reflection from the adapter's offers field, so the helpers depend on that field's name and on
 * its elements being Offer.
 */
package net.telrerio.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.telrerio.android.model.Offer;
import net.telrerio.android.ui.WebViewActivity;
import net.telrerio.android.ui.dialogs.ABOBonusDialog;
import net.telrerio.android.ui.fragments.bonuses.BonusesFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BonusesTest extends AppTestCase {

    /**
     * The helper returns only once the list holds the row with id "-1". Every expected row list in
     * these tests ends with that row, so its presence means the section has finished loading.
     */
    private BonusesFragment bonuses(MainActivity main) {
        BonusesFragment fragment = fragment(main.getSupportFragmentManager(), BonusesFragment.class);
        waitFor(() -> rows(fragment).contains("-1"));
        return fragment;
    }

    /** The ids of the rows the section shows, in order. */
    @SuppressWarnings("unchecked")
    private List<String> rows(BonusesFragment fragment) {
        try {
            RecyclerView list = fragment.getView().findViewById(R.id.offerListView);
            // The list is cast unchecked, so a non-Offer element would only fail when the loop
            // reaches it, with ClassCastException.
            Field offers = list.getAdapter().getClass().getDeclaredField("offers");
            offers.setAccessible(true);
            List<String> ids = new ArrayList<>();
            for (Offer offer : (List<Offer>) offers.get(list.getAdapter())) {
                ids.add(offer.getId());
            }
            return ids;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private ABOBonusDialog openOffer(BonusesFragment fragment, String title) {
        tapText(fragment.getView(), title);
        // The detail dialog is looked up in the fragment's child manager, not the activity's. The
        // result is null if the tap opened nothing under that tag.
        return (ABOBonusDialog) fragment.getChildFragmentManager().findFragmentByTag("fragment_bonus_detail");
    }

    @Test
    public void sectionListsOffersContestMissionAndInviteRow() throws Exception {
        MainActivity main = signInAsGuest();
        BonusesFragment fragment = bonuses(main);
        // The contest banner comes first, then the catalogue offers b1 and b2, with the "-1" row
        // last.
        assertEquals("[bonusesMessageContestBanner, b1, b2, -1]", rows(fragment).toString());

        // A message added on the server only appears after the app refetches the user data and the
        // fragment rebuilds its rows. It is then placed before the "-1" row.
        server.user(storedToken()).addMessage("banner", "Play 3 games", 300);
        main.updateUserData();
        waitFor(() -> !DroidBountyApplication.getCurrentMessages().isEmpty());
        fragment.updateContent();
        waitFor(() -> rows(fragment).contains("bonusesMessageBanner"));
        assertEquals("[bonusesMessageContestBanner, b1, b2, bonusesMessageBanner, -1]", rows(fragment).toString());
        RecyclerView list = fragment.getView().findViewById(R.id.offerListView);
        // RecyclerView binds only the rows in view, so the list scrolls to the banner before its
        // texts can be found.
        list.scrollToPosition(rows(fragment).indexOf("bonusesMessageBanner"));
        waitFor(() -> findText(fragment.getView(), "Play 3 games") != null);
        assertTrue(findText(fragment.getView(), "300") != null);

        // A user in the group that sees Play & Earn only gets no contest banner.
        JsonObject group = new JsonObject();
        group.addProperty("experiment", "android__play_and_earn_placement_US_20170801");
        group.addProperty("group", "play_and_earn_only");
        // The group must be on the server before freshInstall, so the new process reads it at
        // sign-in. remove(0) takes it out again, which matches only while it is the array's first
        // entry.
        server.catalogue().getAsJsonArray("active_test_groups").add(group);
        try {
            freshInstall();
            BonusesFragment other = bonuses(signInAsGuest());
            assertEquals("[b1, b2, -1]", rows(other).toString());
        } finally {
            server.catalogue().getAsJsonArray("active_test_groups").remove(0);
        }
    }

    @Test
    public void takingAnOfferPostsTheClickAndOpensItsLink() throws Exception {
        MainActivity main = signInAsGuest();
        BonusesFragment fragment = bonuses(main);

        openOffer(fragment, "Answer a short survey").getView().findViewById(R.id.take_offer_button).performClick();
        // getNextStartedActivity removes the intent it returns, so each later wait sees only the
        // next launch.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent inApp = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), inApp.getComponent().getClassName());
        // This offer opens inside the app, with the url passed as an extra. The next offer opens
        // outside it, through an ACTION_VIEW intent.
        assertEquals("https://offers.example/survey?click_id=" + DroidBountyApplication.getAppUser().getId() + "-1",
                inApp.getStringExtra("url"));

        openOffer(fragment, "Try Music Stream").getView().findViewById(R.id.take_offer_button).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://offers.example/music?click_id="));

        // The second catalogue offer is dropped on the server while the app still lists it, so
        // taking it yields the no-longer-available alert.
        JsonElement retired = server.catalogue().getAsJsonArray("offers").remove(1);
        try {
            openOffer(fragment, "Try Music Stream").getView().findViewById(R.id.take_offer_button).performClick();
            // ProgressDialog extends AlertDialog, so the wait skips the busy spinner and holds out
            // for the real alert.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
            assertEquals("This offer is no longer available.",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            // add appends, so the offer comes back at the end of the array rather than at index 1.
            server.catalogue().getAsJsonArray("offers").add(retired);
        }

        // The link arrives after the user has left the screen: nothing opens.
        openOffer(fragment, "Answer a short survey").getView().findViewById(R.id.take_offer_button).performClick();
        // The activity is destroyed before the reply arrives. waitForReplies then drains the
        // queue, and the assert checks that no activity was started afterwards.
        leaveMain();
        waitForReplies();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void joiningTheContestOnceThenItsMessage() {
        MainActivity main = signInAsGuest();
        BonusesFragment fragment = bonuses(main);
        RecyclerView list = fragment.getView().findViewById(R.id.offerListView);

        // Child 0 is the contest banner row at the top of the list.
        list.getChildAt(0).performClick();
        AlertDialog join = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.join_contest_text), shadowOf(join).getMessage().toString());
        join.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends when contest 1 is recorded on the server for this user, which confirms
        // that the join request went through.
        waitFor(() -> server.user(storedToken()).getContestsJoined().contains(1));

        // Joining reloads the list, so the test waits for the banner row to be back and laid out
        // before tapping it again.
        waitFor(() -> list.getChildCount() > 0 && rows(fragment).contains("bonusesMessageContestBanner"));
        list.getChildAt(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("You have already joined this contest.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullToRefreshReloadsTheList() throws Exception {
        BonusesFragment fragment = bonuses(signInAsGuest());
        // deepCopy keeps the id change from altering the first offer in the catalogue.
        JsonObject offer = server.catalogue().getAsJsonArray("offers").get(0).getAsJsonObject().deepCopy();
        offer.addProperty("id", "b3");
        server.catalogue().getAsJsonArray("offers").add(offer);
        try {
            pullToRefresh(fragment.getView().findViewById(R.id.refresh_zone));
            waitFor(() -> rows(fragment).contains("b3"));
            SwipeRefreshLayout refresh = fragment.getView().findViewById(R.id.refresh_zone);
            // After the reload, the fragment must also have turned the refresh spinner off, not
            // only added b3.
            assertTrue(!refresh.isRefreshing());
        } finally {
            // remove(offer) matches by content, and only this copy has the id b3.
            server.catalogue().getAsJsonArray("offers").remove(offer);
        }
    }
}

/*
 * Covers the rewards catalogue, gift-card purchases and the lists of bought cards against the test
 * server. Helpers wait for the rewards ListView to fill, read reward names while skipping footer
 * rows, open a card's ABORewardDialog by tapping its title, and read the toolbar credits.
 * Purchases are judged by both the toolbar text and the server user's balance. Catalogue settings
 * such as cash_out_limit and approval_seconds are changed for one test and set back in finally
 * blocks, because the catalogue is shared.
 */
package net.telrerio.android;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zendesk.sdk.support.SupportActivity;

import net.telrerio.android.adapter.MyGiftCardsAdapter;

import net.telrerio.android.model.GiftCard;
import net.telrerio.android.model.Reward;
import net.telrerio.android.net.JsonSpiceService;
import net.telrerio.android.ui.YourCodesActivity;
import net.telrerio.android.ui.dialogs.ABORewardDialog;
import net.telrerio.android.ui.dialogs.ABOVIPDialog;
import net.telrerio.android.ui.fragments.RewardsFragment;
import net.telrerio.android.ui.fragments.account.MyRewardsFragment;
import net.telrerio.backend.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RewardsTest extends AppTestCase {

    private RewardsFragment rewards(MainActivity main) {
        RewardsFragment fragment = fragment(main.getSupportFragmentManager(), RewardsFragment.class);
        ListView list = fragment.getView().findViewById(R.id.rewardsView);
        // The adapter counts footer rows too, so more than one entry is taken to mean the loaded
        // list is in place.
        waitFor(() -> list.getAdapter().getCount() > 1);
        return fragment;
    }

    private List<String> rewardNames(RewardsFragment fragment) {
        ListView list = fragment.getView().findViewById(R.id.rewardsView);
        List<String> names = new ArrayList<>();
        // Footer rows are left out of the count, and every row before them is cast to Reward,
        // including the "Top rewards" entry.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            names.add(((Reward) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private ABORewardDialog openCard(RewardsFragment fragment, String card) {
        tapText(fragment.getView(), card);
        // The purchase dialog is looked up in the fragment's child manager under the tag
        // fragment_buy_reward; the assertion fails at once if tapping the title opened nothing.
        ABORewardDialog dialog = (ABORewardDialog) fragment.getChildFragmentManager().findFragmentByTag("fragment_buy_reward");
        assertNotNull(dialog);
        return dialog;
    }

    private String credits(MainActivity main) {
        return ((TextView) main.findViewById(R.id.toolbar_credits)).getText().toString();
    }

    @Test
    public void countryPickerReloadsTheCardsOfThatCountry() throws Exception {
        RewardsFragment fragment = rewards(signInAsGuest());
        assertEquals("[Top rewards, Amazon, iTunes]", rewardNames(fragment).toString());

        waitFor(() -> !DroidBountyApplication.getCountries().isEmpty());
        fragment.getView().findViewById(R.id.spinner).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 of the picker is the country whose list holds Zalando, and the label then reads
        // Germany.
        shadowOf(picker).clickOnItem(2);
        waitFor(() -> rewardNames(fragment).contains("Zalando"));

        assertEquals("[Top rewards, Amazon, Zalando]", rewardNames(fragment).toString());
        assertEquals("Germany", ((TextView) fragment.getView().findViewById(R.id.country_name)).getText().toString());

        // A reply that does not fit the rewards model ends the refresh as a failed one does.
        JsonObject amazon = server.catalogue().getAsJsonArray("rewards").get(0).getAsJsonObject();
        // The name becomes a JSON object instead of a string; the refresh must still stop, and the
        // finally block restores the name.
        amazon.add("name", new JsonObject());
        try {
            SwipeRefreshLayout refresh = fragment.getView().findViewById(R.id.refresh_rewards);
            pullToRefresh(refresh);
            waitFor(() -> !refresh.isRefreshing());
        } finally {
            amazon.addProperty("name", "Amazon");
        }
    }

    @Test
    public void buyingReservesTheCardAndKeepHuntingShowsItPending() {
        MainActivity main = signInWithFacebook();
        ABORewardDialog dialog = openCard(rewards(main), "Amazon 5");
        dialog.getView().findViewById(R.id.downloadAppButton).performClick();
        waitFor(() -> dialog.getView().findViewById(R.id.reward_bought).getVisibility() == View.VISIBLE);
        // After buying Amazon 5 the toolbar and the server balance must both show 25.
        waitFor(() -> credits(main).equals("25"));
        assertEquals(25, server.user(storedToken()).getCredits());

        // Keep hunting switches to the My Rewards tab, where the new card is listed as PENDING.
        dialog.getView().findViewById(R.id.keep_hunting).performClick();
        waitFor(() -> true);
        MyRewardsFragment myRewards = fragment(main.getSupportFragmentManager(), MyRewardsFragment.class);
        net.telrerio.android.ui.common.TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(main.getString(R.string.my_rewards), tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        waitFor(() -> findText(myRewards.getView(), "PENDING") != null);
        assertNotNull(findText(myRewards.getView(), "Amazon 5"));
    }

    @Test
    public void refusedPurchasesTakeNoCredits() throws Exception {
        MainActivity main = signInWithFacebook();
        RewardsFragment fragment = rewards(main);
        BackendServer.User user = server.user(storedToken());
        // The balance is set on the server user directly; 10 is too little for Amazon 5, so the
        // dialog closes, an error message shows and the toolbar stays at 10.
        user.setCredits(10);
        ABORewardDialog dialog = openCard(fragment, "Amazon 5");
        dialog.getView().findViewById(R.id.downloadAppButton).performClick();
        waitFor(() -> credits(main).equals("10"));
        assertTrue(dialog.isRemoving() || !dialog.isAdded());
        assertNotNull(findText(fragment.getView().getRootView(), "You don't have enough credits for this gift card."));

        user.setCredits(500);
        // updateUserData pulls the new balance of 500 into the toolbar before the next purchase.
        main.updateUserData();
        waitFor(() -> credits(main).equals("500"));
        // With a cash_out_limit of 40, buying Amazon 10 at 500 credits opens the VIP dialog
        // instead, and the balance stays at 500.
        server.catalogue().addProperty("cash_out_limit", 40);
        try {
            openCard(fragment, "Amazon 10").getView().findViewById(R.id.downloadAppButton).performClick();
            waitFor(() -> fragment.getChildFragmentManager().findFragmentByTag("fragment_vip") instanceof ABOVIPDialog);
            assertEquals(500, user.getCredits());
        } finally {
            server.catalogue().addProperty("cash_out_limit", 100);
        }

        // The refusal arrives after the user has left the screen.
        user.setCredits(10);
        openCard(fragment, "Amazon 5").getView().findViewById(R.id.downloadAppButton).performClick();
        leaveMain();
        waitForReplies();
        // The refusal that arrives after leaving takes nothing, and the balance stays at 10.
        assertEquals(10, user.getCredits());
    }

    @Test
    public void myRewardsListsCardsNewestFirstOrTheEmptyState() throws Exception {
        MainActivity main = signInWithFacebook();
        MyRewardsFragment myRewards = fragment(main.getSupportFragmentManager(), MyRewardsFragment.class);
        // Before any purchase the empty-state view is visible.
        waitFor(() -> myRewards.getView().findViewById(R.id.no_rewards).getVisibility() == View.VISIBLE);

        RewardsFragment fragment = rewards(main);
        server.user(storedToken()).setCredits(500);
        main.updateUserData();
        waitFor(() -> credits(main).equals("500"));
        ABORewardDialog first = openCard(fragment, "Amazon 5");
        first.getView().findViewById(R.id.downloadAppButton).performClick();
        waitFor(() -> first.getView().findViewById(R.id.reward_bought).getVisibility() == View.VISIBLE);
        first.closeDialog();
        waitFor(() -> true);
        // The second purchase starts more than a second after the first, so the two are not
        // stamped with the same second.
        Thread.sleep(1100);
        // A card of another country than the user's is rejected on approval.
        waitFor(() -> !DroidBountyApplication.getCountries().isEmpty());
        fragment.getView().findViewById(R.id.spinner).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor(() -> rewardNames(fragment).contains("Zalando"));
        ABORewardDialog second = openCard(fragment, "Zalando 10");
        second.getView().findViewById(R.id.downloadAppButton).performClick();
        waitFor(() -> second.getView().findViewById(R.id.reward_bought).getVisibility() == View.VISIBLE);

        server.catalogue().addProperty("approval_seconds", 0);
        try {
            // With approval_seconds at 0, the reload settles both cards at once. The finally block
            // puts back 172800 seconds, which is two days.
            myRewards.requestMyGiftCards();
            waitFor(() -> findText(myRewards.getView(), "ACCEPTED") != null);
        } finally {
            server.catalogue().addProperty("approval_seconds", 172800);
        }
        android.support.v7.widget.RecyclerView list = myRewards.getView().findViewById(R.id.myRewardsListView);
        // Both cards are listed, and the Zalando card, bought from another country, comes first as
        // the newest and is rejected.
        assertEquals(2, list.getAdapter().getItemCount());
        View newest = list.getChildAt(0);
        assertEquals("Zalando 10", ((TextView) newest.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("REJECTED", ((TextView) newest.findViewById(R.id.state)).getText().toString());
        assertEquals("50", ((TextView) newest.findViewById(R.id.amount)).getText().toString());
        // The icon background colour differs between a rejected and an accepted card.
        assertNotEquals(((GradientDrawable) newest.findViewById(R.id.imageView).getBackground()).getColor().getDefaultColor(),
                ((GradientDrawable) list.getChildAt(1).findViewById(R.id.imageView).getBackground()).getColor().getDefaultColor());
        // Only the accepted card shows a code, and that code is 12 characters long.
        assertEquals(12, ((TextView) list.getChildAt(1).findViewById(R.id.code)).getText().length());
        assertEquals(View.INVISIBLE, myRewards.getView().findViewById(R.id.no_rewards).getVisibility());

        // Tapping the rejected card's state opens the support screen labelled with that state.
        newest.findViewById(R.id.state_text).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(SupportActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("[rejected]", java.util.Arrays.toString(help.getStringArrayExtra(SupportActivity.EXTRA_LABELS)));
    }

    @Test
    public void facebookConnectFromTheRewardDialogHidesItsCard() {
        MainActivity main = signInAsGuest();
        ABORewardDialog dialog = openCard(rewards(main), "Amazon 5");
        View facebookCard = dialog.getView().findViewById(R.id.facebook_login);
        assertEquals(View.VISIBLE, facebookCard.getVisibility());
        // A guest sees the Facebook card and cannot buy yet.
        assertTrue(!dialog.getView().findViewById(R.id.downloadAppButton).isEnabled());

        dialog.getView().findViewById(R.id.facebook_button).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                android.app.Activity.RESULT_OK, new android.content.Intent());
        // Once the login result is back, the card is hidden and the buy button is enabled.
        waitFor(() -> facebookCard.getVisibility() == View.GONE);
        assertTrue(dialog.getView().findViewById(R.id.downloadAppButton).isEnabled());
    }

    @Test
    public void yourCodesListsTheSameCardsThroughRoboSpice() {
        MainActivity main = signInWithFacebook();
        // The system binds the activity's SpiceManager to the app's JsonSpiceService.
        JsonSpiceService service = Robolectric.buildService(JsonSpiceService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), JsonSpiceService.class), service.onBind(new Intent()));
        ActivityController<YourCodesActivity> screen = Robolectric.buildActivity(YourCodesActivity.class).setup();
        YourCodesActivity codes = screen.get();
        View noCards = codes.findViewById(R.id.currentlyNoCardsTextView);
        // Before any purchase, YourCodesActivity shows its no-cards text.
        waitFor(() -> noCards.getVisibility() == View.VISIBLE);

        ABORewardDialog dialog = openCard(rewards(main), "Amazon 5");
        dialog.getView().findViewById(R.id.downloadAppButton).performClick();
        waitFor(() -> dialog.getView().findViewById(R.id.reward_bought).getVisibility() == View.VISIBLE);
        // Pausing and resuming the screen makes it load the list again, which now holds the
        // pending card.
        screen.pause().resume();
        ListView list = codes.findViewById(R.id.myGiftCardsListView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(View.GONE, noCards.getVisibility());
        assertEquals("Amazon 5", ((GiftCard) list.getAdapter().getItem(0)).getName());
        assertEquals("pending", ((GiftCard) list.getAdapter().getItem(0)).getState());

        // A card the server sends without a state, bound to the row of an accepted one.
        MyGiftCardsAdapter adapter = (MyGiftCardsAdapter) list.getAdapter();
        adapter.setGiftCards(new ArrayList<>(Arrays.asList(new Gson().fromJson("{\"name\":\"Amazon 10\",\"state\":\"accepted\",\"code\":\"C0DE\"}", GiftCard.class),
                new Gson().fromJson("{\"name\":\"iTunes 10\"}", GiftCard.class))));
        // Row 1 is drawn into the view made for the accepted row 0, so the state text and redeem
        // button must be reset for a card without a state: the text reads "State: null" and the
        // button is invisible.
        View row = adapter.getView(1, adapter.getView(0, null, list), list);
        assertEquals("State: null", ((TextView) row.findViewById(R.id.descriptionTextView)).getText().toString());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.redeemButton).getVisibility());
    }
}

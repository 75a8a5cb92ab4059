/*
 * Tests the offer pages of MainActivity for a signed-in guest. It checks the order of the Offers
 * list, how taking an offer opens its link according to its type, the message for an offer the
 * server has withdrawn, pull-to-refresh of credits and the boost countdown, and the offer wall
 * entry with its one-time welcome. The private helpers reach the Offers page through the ViewPager
 * adapter, scroll the RecyclerView until an offer's row is bound, tap it, and press the take
 * button in its detail dialog. take then returns the activity intent that follows.
 */
package net.telrerio.android;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fyber.requesters.OfferWallActivity;
import com.google.gson.JsonElement;

import net.telrerio.android.model.GiftBox;
import net.telrerio.android.ui.LinkCheckerActivity;
import net.telrerio.android.ui.WebViewActivity;
import net.telrerio.android.ui.common.TabLayout;
import net.telrerio.android.ui.dialogs.ABOFyberSDKWelcomeDialog;
import net.telrerio.android.ui.dialogs.ABOOfferDialog;
import net.telrerio.android.ui.fragments.targets.DownloadsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TargetsTest extends AppTestCase {

    /** The Offers page, once its list has loaded. */
    private DownloadsFragment offersPage(MainActivity main) {
        // a3 is the last id in the expected order, so the list is complete once it appears.
        waitFor(() -> offersList(main) != null && offerIds(offersList(main)).contains("a3"));
        android.support.v4.view.ViewPager pager = main.findViewById(R.id.target_pager);
        // Position 0 is the Offers tab, as the tab titles asserted in
        // offersPageListsPromotedFirstAndTheFyberEntry show.
        return (DownloadsFragment) pager.getAdapter().instantiateItem((android.view.ViewGroup) pager, 0);
    }

    private RecyclerView offersList(MainActivity main) {
        android.support.v4.view.ViewPager pager = main.findViewById(R.id.target_pager);
        // Returns null instead of failing while the pager, its adapter or the page view is not
        // ready, so it can be polled inside waitFor.
        if (pager == null || pager.getAdapter() == null) {
            return null;
        }
        Object page = pager.getAdapter().instantiateItem((android.view.ViewGroup) pager, 0);
        View view = ((DownloadsFragment) page).getView();
        return view == null ? null : view.findViewById(R.id.offerListView);
    }

    /** Scrolls the Offers page to the offer, as a user does to see it, and taps it. */
    private void tapOffer(MainActivity main, DownloadsFragment page, String id, String title) {
        // A RecyclerView binds only rows near the screen, so the list scrolls to the offer's index
        // before its title is searched for.
        offersList(main).scrollToPosition(offerIds(offersList(main)).indexOf(id));
        waitFor(() -> findText(page.getView(), title) != null);
        tapText(page.getView(), title);
    }

    private Intent take(MainActivity main, DownloadsFragment page, String id, String title) {
        tapOffer(main, page, id, title);
        // The detail dialog is a child fragment of the page, tagged fragment_offer_detail.
        ABOOfferDialog dialog = (ABOOfferDialog) page.getChildFragmentManager().findFragmentByTag("fragment_offer_detail");
        dialog.getView().findViewById(R.id.take_offer_button).performClick();
        // Peeking waits without taking the intent; getNextStartedActivity then takes it, so the
        // next take sees only its own start.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void offersPageListsPromotedFirstAndTheFyberEntry() {
        MainActivity main = signInAsGuest();
        offersPage(main);
        // Promoted offers p1 and p3 come first, and the offer wall entry sits between a1 and a2.
        assertEquals("[p1, p3, a1, fyberSDKType, a2, a3]", offerIds(offersList(main)).toString());
        TabLayout tabs = main.findViewById(R.id.tabs_targets);
        assertEquals("Offers Play & Earn Videos", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText() + " " + tabs.getTabAt(2).getText());
    }

    @Test
    public void takingAnOfferOpensItsLinkWhereItsTypeSays() throws Exception {
        MainActivity main = signInAsGuest();
        DownloadsFragment page = offersPage(main);

        // a3 opens inside the app in WebViewActivity, with a click_id added to its link.
        Intent inApp = take(main, page, "a3", "Read the Daily News");
        assertEquals(WebViewActivity.class.getName(), inApp.getComponent().getClassName());
        assertTrue(inApp.getStringExtra("url").startsWith("https://offers.example/news?click_id="));

        // p3 is handed to an outside browser through ACTION_VIEW.
        Intent browser = take(main, page, "p3", "Sign up for Travel Deals");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://offers.example/travel?click_id="));

        // a1 goes through LinkCheckerActivity, which first loads the tracking link in its own
        // WebView.
        Intent checker = take(main, page, "a1", "Try Photo Studio");
        assertEquals(LinkCheckerActivity.class.getName(), checker.getComponent().getClassName());
        LinkCheckerActivity linkChecker = Robolectric.buildActivity(LinkCheckerActivity.class, checker).setup().get();
        WebView webView = linkChecker.findViewById(R.id.webView);
        String url = checker.getStringExtra("url");
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // Robolectric's WebView loads no pages, so the test calls the client's onPageStarted
        // itself; the checker must then open the store link and finish.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        Intent store = shadowOf(linkChecker).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details?id=com.example.photo"));
        assertTrue(linkChecker.isFinishing());

        // The link arrives after the user has left the screen: nothing opens.
        tapOffer(main, page, "a1", "Try Photo Studio");
        ((ABOOfferDialog) page.getChildFragmentManager().findFragmentByTag("fragment_offer_detail")).getView()
                .findViewById(R.id.take_offer_button).performClick();
        // Leaving main before the reply arrives; the started-activity check below proves the late
        // link opens nothing.
        leaveMain();
        waitForReplies();
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void anOfferNoLongerOfferedSaysSo() {
        MainActivity main = signInAsGuest();
        DownloadsFragment page = offersPage(main);
        // The fifth catalogue offer is withdrawn after the list has loaded, so the page still
        // shows it while the server no longer offers it; the finally block adds it back at the end
        // of the array.
        JsonElement retired = server.catalogue().getAsJsonArray("offers").remove(4);
        try {
            // p3 is second in the list and already on screen, so no scroll is needed.
            tapText(page.getView(), "Sign up for Travel Deals");
            ((ABOOfferDialog) page.getChildFragmentManager().findFragmentByTag("fragment_offer_detail"))
                    .getView().findViewById(R.id.take_offer_button).performClick();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
            assertEquals("This offer is no longer available.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            server.catalogue().getAsJsonArray("offers").add(retired);
        }
    }

    @Test
    public void pullToRefreshUpdatesCreditsAndTheCountdown() throws Exception {
        MainActivity main = signInAsGuest();
        DownloadsFragment page = offersPage(main);
        // Before the refresh no boost is running and the countdown is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.toolbar_countdown).getVisibility());
        // The server balance and a one-hour boost at 1.5 are changed behind the app's back, so
        // only the refresh can bring them to the screen.
        server.user(storedToken()).setCredits(75);
        GiftBox boosted = new GiftBox();
        boosted.setBoost_countdown(3600);
        boosted.setBoost_factor(1.5f);
        DroidBountyApplication.setCurrentGiftBox(boosted);

        pullToRefresh(page.getView().findViewById(R.id.refresh_zone));
        waitFor(() -> ((TextView) main.findViewById(R.id.toolbar_credits)).getText().toString().equals("75"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_countdown).getVisibility());
        // After the refresh the toolbar shows 75 and the countdown is visible in its blue state.
        assertEquals(net.telrerio.android.ui.common.Constants.COUNTDOWN_BLUE, main.getCountdownStatus());
    }

    @Test
    public void fyberEntryWelcomesOnceThenOpensTheOfferWall() {
        MainActivity main = signInAsGuest();
        DownloadsFragment page = offersPage(main);
        // The first tap on the wall entry shows the welcome dialog under the same tag as an
        // offer's details.
        tapOffer(main, page, "fyberSDKType", main.getString(R.string.offer_list_fyber_title));
        ABOFyberSDKWelcomeDialog welcome = (ABOFyberSDKWelcomeDialog) page.getChildFragmentManager().findFragmentByTag("fragment_offer_detail");
        welcome.getView().findViewById(R.id.dialog_positive).performClick();
        // Confirming the welcome opens OfferWallActivity with pub3 set to offerwall and records
        // hasShownFyberSdkWelcome in the shared preferences.
        Intent wall = shadowOf(main).getNextStartedActivity();
        assertEquals(OfferWallActivity.class.getName(), wall.getComponent().getClassName());
        assertEquals("offerwall", wall.getStringExtra("pub3"));
        assertTrue(main.getSharedPreferences(main.getString(R.string.shared_prefs), Context.MODE_PRIVATE)
                .getBoolean("hasShownFyberSdkWelcome", false));

        waitFor(() -> true);
        // With that flag set, a second tap goes straight to the offer wall.
        tapOffer(main, page, "fyberSDKType", main.getString(R.string.offer_list_fyber_title));
        assertEquals(OfferWallActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}

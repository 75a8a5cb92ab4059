/*
 * Shows a pull-to-refresh list of bonus offers. A tapped banner placeholder opens its link
 * directly. Any other tapped offer is posted as a click through the offers manager, and the URL
 * that comes back is opened. When the view is created, the fragment registers itself as both
 * callback targets on the manager, so list results and click results return to the callback
 * methods here. The inProgress flag is set by requestBonus and cleared by both list callbacks, so
 * overlapping refreshes collapse into one request. A progress dialog covers the click round trip,
 * and a child detail dialog tagged "fragment_bonus_detail" is closed after banner opens, failed
 * clicks and on each resume.
 */
package net.telrerio.android.ui.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.MainActivity;
import net.telrerio.android.R;
import net.telrerio.android.adapter.BonusListAdapter;
import net.telrerio.android.model.Contest;
import net.telrerio.android.model.Offer;
import net.telrerio.android.model.OfferWallList;
import net.telrerio.android.net.managers.ABOOffersManager;
import net.telrerio.android.ui.WebViewActivity;
import net.telrerio.android.ui.base.ABOBaseDialog;
import net.telrerio.android.ui.base.BaseFragment;
import net.telrerio.android.ui.common.ABOFontText;
import net.telrerio.android.ui.common.ABOLog;
import net.telrerio.android.ui.common.NpaLinearLayoutManager;
import net.telrerio.android.ui.dialogs.MyProgressDialog;

public class BonusesFragment extends BaseFragment implements ABOOffersManager.BonusOffersCallback, ABOOffersManager.PostBonusCallback {

    /**
     * Tag passed to ABOLog for the banner-open debug line.
     */
    private final String TAG = "BonusesFragment";

    public static final int DIALOG_FRAGMENT = 1;

    private RecyclerView offerListView;

    private View rootView;

    private AlertDialog alertDialog;

    private Tracker mTracker;

    private ABOOffersManager offersManager;

    /**
     * Last non-banner offer tapped, used when the click response arrives to choose between the
     * in-app browser and an external view. Each tap replaces it and nothing here clears it, so a
     * late response is always matched to the most recent tap.
     */
    private Offer offerUnderClickRequest;

    private LinearLayout noOffersLayout;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * True from the moment requestBonus issues getBonusOffers until a success or failure callback
     * runs; while it is true, further requestBonus calls send no request.
     */
    private boolean inProgress = false;

    /**
     * Null when no click is pending and after onPause, so the next tap creates a new dialog.
     */
    private MyProgressDialog progressDialog;

    BonusListAdapter bonusListAdapter;

    public BonusesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_bonuses, container, false);

        // Shared analytics tracker, used for the screen hit in onResume and the click event in
        // openOffer.
        mTracker = ((DroidBountyApplication) getActivity().getApplication()).getDefaultTracker();

        offersManager = ABOOffersManager.getInstance(getActivity());
        // Both callbacks must be registered before onResume calls updateContent, or the list and
        // click results would not reach this fragment.
        offersManager.setBonusOffersCallback(this);
        offersManager.setPostBonusCallback(this);

        offerListView = (RecyclerView)rootView.findViewById(R.id.offerListView);

        swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.refresh_zone);

        noOffersLayout = (LinearLayout)rootView.findViewById(R.id.no_offers);
        // INVISIBLE hides the empty-state message but keeps its layout space; nothing in this
        // class makes it visible again.
        noOffersLayout.setVisibility(View.INVISIBLE);

        TextView noOffersTextView = (TextView)rootView.findViewById(R.id.no_offers_text);
        ABOFontText.setRobotoMedium(noOffersTextView, getActivity());

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefreshLayout.setColorSchemeResources(R.color.color_primary, R.color.color_primary_dark, android.R.color.black, R.color.actionbar_gradient_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh passes false so the activity indicator stays off; the swipe
                // spinner itself is stopped in the list callbacks.
                requestBonus(false);
            }
        });

        // The adapter starts empty and is filled by onBonusOffersSuccessCallback.
        ArrayList<Offer> offers = new ArrayList<Offer>();

        bonusListAdapter = new BonusListAdapter(this, getActivity(), offers);
        offerListView.setAdapter(bonusListAdapter);

        offerListView.setLayoutManager(new NpaLinearLayoutManager(getActivity()));

        Contest contest = DroidBountyApplication.getContest();

        // The banner header depends on the contest cached in the application; each list response
        // sets it again.
        if (contest != null && (contest.getLink() != null || contest.getImage() != null )) {
            bonusListAdapter.setShowBannerHeader(true);
        } else {
            bonusListAdapter.setShowBannerHeader(false);
        }
    }

    public void dialogClosed() {

        // Guards against being called before onViewCreated has built the adapter or before the
        // adapter has a current view.
        if (bonusListAdapter != null && bonusListAdapter.getCurrentView() != null) {
            bonusListAdapter.getCurrentView().setVisibility(View.VISIBLE);
        }
    }

    public void openOffer(final Offer offer) {
        dialogClosed();

        // Banner placeholders skip click posting and open their own link straight away.
        if (offer.getIsBannerPlaceholder()) {

            String url = offer.getBanner().getLink();
            try {

                ABOLog.d(TAG, "open banner url: " + url);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);

                // The detail dialog is closed whether the link opened or failed.
                closeOfferDialog();

            } catch (ActivityNotFoundException e1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog);
                builder.setTitle("Error: invalid URL");
                builder.setMessage("Unable to open this URL: " + url);

                builder.setNegativeButton("Cancel", null);
                builder.show();

                closeOfferDialog();
            }
        } else {

            offerUnderClickRequest = offer;

            // Avoids stacking a second progress dialog over one left from an earlier tap, and
            // skips showing one on a missing or finishing activity.
            if (progressDialog == null || !progressDialog.isShowing()) {

                if (this.getActivity() != null && !this.getActivity().isFinishing()) {
                    progressDialog = MyProgressDialog.show(this.getActivity(), "", "");
                }
            }

            // The click is posted even when no progress dialog could be shown.
            postOfferClickRequest(offer);
        }

        // Sent for both banner and regular offers: the offer id is the action, the title is the
        // label and the credits are the value.
        mTracker.send(new HitBuilders.EventBuilder(
                "OfferWall_OfferClick_Bonus", offer.getId())
                .setLabel(offer.getTitle())
                .setValue(offer.getCredits())
                .build());
    }

    private void postOfferClickRequest(Offer offer) {

        // The result arrives in onPostOfferSuccessCallback or onPostOfferFailedCallback.
        offersManager.postOffer(offer, true, null);
    }

    @Override
    public void onResume() {
        super.onResume();

        mTracker.send(new HitBuilders.AppViewBuilder().build());

        // dismiss any child dialog if needed
        closeOfferDialog();
        // Order matters: the child dialog is closed first, then the hidden list row is made
        // visible again.
        dialogClosed();

        // Every resume reloads the list without the activity indicator.
        updateContent();
    }

    @Override
    public void updateContent() {

        // request new content
        requestBonus(false);
    }

    @Override
    public void onPause() {

        // Dialogs are dismissed and dropped on pause so none outlives the visible screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        progressDialog = null;
        alertDialog = null;

        super.onPause();
    }


    public void requestBonus(Boolean showAnimation) {

        // Returning here leaves inProgress untouched, so there is nothing to reset.
        if (DroidBountyApplication.getAppUser() == null) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        // showAnimation is unboxed here, so it must not be null.
        if (showAnimation) {
            // show activity indicator
            ((MainActivity)getActivity()).activateIndicator();
        }

        if (!inProgress) {
            inProgress = true;

            offersManager.getBonusOffers();
        }
    }

    @Override
    public void onBonusOffersSuccessCallback(OfferWallList offerWall) {

        // Three outcomes: a null wall or null offer list both give an empty list, otherwise the
        // filtered offers are shown.
        if (offerWall != null) {

            if (offerWall.getOffers() != null) {

                // set offers

                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });

                ArrayList<Offer> items = new ArrayList<Offer>();

                // Null items and items without an id are dropped; for example five offers with one
                // null and one lacking an id show three rows.
                for (Offer item : offerWall.getOffers()) {
                    if (item != null && item.getId() != null) {
                        items.add(item);
                    }
                }

                bonusListAdapter.setOffers(items);

            } else {

                // stop the pull to refresh indicator
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });

                bonusListAdapter.setOffers(new ArrayList<Offer>());
            }

            // contest

            Contest c = offerWall.getContest();

            // A contest in the response replaces the cached one. When none arrives the header is
            // hidden, but the cached contest is kept.
            if (c != null) {
                DroidBountyApplication.setContest(c);
                bonusListAdapter.setContest(c);
                bonusListAdapter.setShowBannerHeader(true);
            } else {
                bonusListAdapter.setShowBannerHeader(false);
            }
        } else {
            // empty list
            swipeRefreshLayout.setRefreshing(false);
            bonusListAdapter.setOffers(new ArrayList<Offer>());
        }

        if (getActivity() != null) {

            // setOffers only changes the adapter's data; the refresh is posted to the UI thread so
            // the list redraws with it.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bonusListAdapter.notifyDataSetChanged();
                    offerListView.invalidate();
                }
            });

            ((MainActivity)getActivity()).deactivateIndicator();
        }


        // Cleared even when the activity is gone, so later refreshes are not blocked.
        inProgress = false;
    }

    @Override
    public void onBonusOffersFailedCallback() {

        // activity indicator
        if (getActivity() != null) {
            ((MainActivity) getActivity()).deactivateIndicator();
        }

        // stop the pull to refresh indicator
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }

        inProgress = false;
    }

    @Override
    public void onPostOfferSuccessCallback(String url) {

        // The progress dialog is dismissed before any early return, so it never stays up after a
        // response.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Nothing is opened once the user has left the screen.
        if (url == null || offerUnderClickRequest == null || !isAdded()) {
            return;
        }

        // in-app offers open in the in-app browser
        if (offerUnderClickRequest.getInApp() != null) {

            // open the in-app browser

            Intent i = new Intent(getActivity(), WebViewActivity.class);

            if (DroidBountyApplication.getAppUser() != null) {
                i.putExtra("url", url);
            } else {

                Toast.makeText(getActivity(), "Warning: no user object", Toast.LENGTH_SHORT)
                        .show();
                // Without an app user, the URL gets literal placeholder parameters appended after
                // a warning toast.
                String urlWithoutParams = url + "&u=USER_TOKEN&a=APP_TOKEN";
                i.putExtra("url", urlWithoutParams);
            }
            startActivity(i);

        } else {

            try {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);

            } catch (ActivityNotFoundException e1) {
                // Reached when no installed activity can handle the URL; only an error dialog is
                // shown.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog);
                builder.setTitle("Error: invalid URL");
                builder.setMessage("Unable to open this URL: " + url);

                builder.setNegativeButton("Cancel", null);
                builder.show();
            }
        }
    }

    @Override
    public void onPostOfferFailedCallback(Exception error) {

        // check the error code
        if (error != null && error instanceof VolleyError) {

            VolleyError volleyError = (VolleyError) error;
            NetworkResponse networkResponse = volleyError.networkResponse;
            // Only HTTP 410 produces a message. Other failures just close the dialogs, and the
            // isAdded check keeps getActivity non-null for the builder.
            if (networkResponse != null && networkResponse.statusCode == 410 && isAdded()) {

                // offer not available anymore
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog);
                builder.setTitle("Error");
                builder.setMessage("This offer is no longer available.");
                builder.setPositiveButton("Ok", null);

                builder.show();
            }
        }

        // Every failure dismisses the progress dialog and closes the detail dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        closeOfferDialog();
    }

    /**
     * Looks up the child detail dialog by its tag and closes it through ABOBaseDialog.closeDialog;
     * does nothing when no such fragment is attached.
     */
    private void closeOfferDialog() {

        Fragment fragment = getChildFragmentManager().findFragmentByTag("fragment_bonus_detail");
        if (fragment != null) {
            ABOBaseDialog dialog = (ABOBaseDialog) fragment;
            dialog.closeDialog();
        }
    }
}

/*
 * Shows bonus offers in a swipe-to-refresh list and opens the offer the adapter hands to
 * openOffer. A list load starts from onResume, updateContent or a swipe, goes through requestBonus
 * to the shared offers manager, and ends in onBonusOffersSuccessCallback or
 * onBonusOffersFailedCallback. Those callbacks fill the adapter and clear the spinner and the
 * activity indicator. For a non-banner offer, openOffer stores it and posts a click, and
 * onPostOfferSuccessCallback opens the returned text as a URL. The inProgress flag allows one list
 * request at a time, and both list callbacks clear it.
 */
package net.telrerio.android.ui.fragments.bonuses;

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
import net.telrerio.android.ui.common.TestUtils;

public class BonusesFragment extends BaseFragment implements ABOOffersManager.BonusOffersCallback, ABOOffersManager.PostBonusCallback
{
    private final String TAG = "BonusesFragment";
    public static final int DIALOG_FRAGMENT = 1;
    /**
     * Set just before getBonusOffers and cleared at the end of both list callbacks. While it is
     * true, requestBonus starts nothing new.
     */
    private boolean inProgress = false;
    private View rootView;
    private RecyclerView offerListView;
    private LinearLayout noOffersLayout;
    private ABOOffersManager offersManager;
    BonusListAdapter bonusListAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AlertDialog mAlertDialog;
    /**
     * The offer whose click post is pending. onPostOfferSuccessCallback reads it to choose between
     * WebViewActivity and an external app.
     */
    private Offer offerUnderClickRequest;
    private Tracker mTracker;

    public BonusesFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_bonuses, container, false);

        // The tracker must be set here, before onResume and openOffer send hits through it.
        mTracker = ((DroidBountyApplication) getActivity().getApplication()).getDefaultTracker();
        // Registers this fragment as the target of both manager callbacks. If the activity is
        // null, the manager stays null and later calls retry.
        initOffersManager();

        offerListView = (RecyclerView) rootView.findViewById(R.id.offerListView);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_zone);
        noOffersLayout = (LinearLayout)rootView.findViewById(R.id.no_offers);
        // The empty-state layout starts hidden.
        noOffersLayout.setVisibility(View.INVISIBLE);
        ABOFontText.setRobotoMedium((TextView) rootView.findViewById(R.id.no_offers_text), getActivity());

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_primary, R.color.color_primary_dark, android.R.color.black, R.color.actionbar_gradient_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe passes false, so the activity indicator stays off and only the swipe
                // spinner shows progress.
                requestBonus(false);
            }
        });
        // The adapter starts empty and is filled by the success callback.
        ArrayList<Offer> offerList = new ArrayList<>();
        bonusListAdapter = new BonusListAdapter(this, getActivity(), offerList);
        offerListView.setAdapter(bonusListAdapter);

        NpaLinearLayoutManager layoutManager = new NpaLinearLayoutManager(getActivity());
        offerListView.setLayoutManager(layoutManager);

        // Adds the contest banner from the cached application contest, so it can show before the
        // network reply. This needs a contest with a link or an image.
        if(!TestUtils.showPlayAndEarnOnly()) {
            Contest contest = DroidBountyApplication.getContest();
            if(contest != null && (contest.getLink() != null || contest.getImage() != null))
                bonusListAdapter.addBannerContestItem();
        }
    }

    /**
     * Does nothing while detached, so every caller checks offersManager for null afterwards.
     */
    void initOffersManager(){
        if(getActivity() != null) {
            offersManager = ABOOffersManager.getInstance(getActivity());
            offersManager.setBonusOffersCallback(this);
            offersManager.setPostBonusCallback(this);
        }
    }

    /**
     * Makes the adapter's current item view visible again, if the adapter and that view exist.
     */
    public void dialogClosed() {
        if(bonusListAdapter != null && bonusListAdapter.getCurrentView() != null)
            bonusListAdapter.getCurrentView().setVisibility(View.VISIBLE);
    }

    /**
     * Open selected offer: banners open in the browser, other offers post a click request
     */

    public void openOffer(Offer offer){
        // Restores the current item view before either branch runs.
        dialogClosed();

        // A banner placeholder opens its own link with ACTION_VIEW and posts no click to the
        // server.
        if(offer.getIsBannerPlaceholder()){ //banner
            final String bannerUrl = offer.getBanner().getLink();
            try {
                ABOLog.d(TAG, "open banner url: " + bannerUrl);
                Intent i = new Intent(Intent.ACTION_VIEW,  Uri.parse(bannerUrl));
                startActivity(i);
                closeOfferDialog();
            }catch (ActivityNotFoundException e){
                // No installed app handles the URI, so an error dialog is shown. The detail dialog
                // is closed in both the success and failure paths.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                        android.R.style.Theme_DeviceDefault_Light_Dialog);
                builder.setTitle("Error: invalid URL");
                builder.setMessage("Unable to open this URL: " + bannerUrl);
                builder.setNegativeButton("Cancel", null);
                builder.show();
                closeOfferDialog();
            }
        }
        else {

            // Kept so the post-success callback knows whether this offer opens in the app.
            offerUnderClickRequest = offer;
            if(getActivity() != null && !getActivity().isFinishing())
             ((MainActivity)getActivity()).activateIndicator();
            postOfferClickRequest(offer);
        }

        // Sent for banners and offers alike: the offer id is the action, the title the label and
        // the credits the value.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("OfferWall_OfferClick_Bonus").setAction(offer.getId())
                .setLabel(offer.getTitle())
                .setValue(offer.getCredits())
                .build());
    }

    private void postOfferClickRequest(Offer offer){

        // Retries lazily in case the activity was absent when the view was created. If it is still
        // absent, no click is posted.
        if (offersManager == null) initOffersManager();
        if(offersManager != null){
            offersManager.postOffer(offer, true, null);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        mTracker.send(new HitBuilders.AppViewBuilder().build());
        // On return, closes any leftover detail dialog, restores the item view and reloads the
        // list.
        closeOfferDialog();
        dialogClosed();
        updateContent();

    }

    @Override
    public void updateContent(){
        requestBonus(false);
    }

    @Override
    public void onPause(){
        // Hides the indicator unless the activity is gone or finishing, since MainActivity is cast
        // here.
        if(!(getActivity() == null || getActivity().isFinishing()))
            ((MainActivity)getActivity()).deactivateIndicator();
        if(mAlertDialog!=null && mAlertDialog.isShowing())
            mAlertDialog.dismiss();
        mAlertDialog = null;
        super.onPause();
    }

    /**
     * Request the bonus offers list
     */

    public void requestBonus(Boolean isOpenOfferRequest){

        // Without an app user nothing happens, not even the indicator.
        if(DroidBountyApplication.getAppUser() == null)
            return;

        if (getActivity() != null) {
            // Only open-offer requests show the indicator. Swipes and updateContent pass false.
            if(isOpenOfferRequest)
                ((MainActivity)getActivity()).activateIndicator();

            // If a request is already running, the indicator is hidden instead of starting a
            // second one. The running request's callback will still refresh the list.
            if(!inProgress) {
                if (offersManager == null) initOffersManager();
                if(offersManager != null) {
                    inProgress = true;
                    offersManager.getBonusOffers();
                }
            }else {
                ((MainActivity) getActivity()).deactivateIndicator();
            }
        }
    }

    @Override
    public void onBonusOffersSuccessCallback(OfferWallList offerWall) {
        if(offerWall != null){
            if (offerWall.getOffers()!= null) {
                // Posted so the spinner stops from the view's message queue.
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });

                // Skips null offers and offers without an id. For example, three offers where one
                // has a null id give the adapter two.
                ArrayList<Offer> newOfferList = new ArrayList<>();
                for(Offer offer : offerWall.getOffers()){
                    if(offer != null && offer.getId() != null)
                        newOfferList.add(offer);
                }
                bonusListAdapter.setOffers(newOfferList);
            }
            else {
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });

                // A response with a null offer list empties the adapter.
                ArrayList<Offer> offerList = new ArrayList<>();
                bonusListAdapter.setOffers(offerList);
            }
            if(!TestUtils.showPlayAndEarnOnly()) {
                Contest contest = offerWall.getContest();
                // A contest in the response replaces the cached application contest and adds its
                // banner item.
                if (contest != null) {
                    DroidBountyApplication.setContest(contest);
                    bonusListAdapter.setContest(contest);
                    bonusListAdapter.addBannerContestItem();
                }
            }
        }else {
            // A null response also empties the list. Here the spinner is stopped directly rather
            // than posted.
            swipeRefreshLayout.setRefreshing(false);
            ArrayList<Offer> offerList = new ArrayList<>();
            bonusListAdapter.setOffers(offerList);
        }
        if(getActivity() != null){
            // The adapter is notified on the UI thread, and only while attached to an activity.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bonusListAdapter.notifyDataSetChanged();
                    offerListView.invalidate();
                }
            });
            ((MainActivity)getActivity()).deactivateIndicator();

        }
        // Cleared even when detached, so the next requestBonus can run.
        inProgress = false;
    }

    @Override
    public void onBonusOffersFailedCallback() {
        // Failure leaves the current list as it is and only resets the indicator, spinner and
        // flag.
        if(getActivity() != null)
           ((MainActivity)getActivity()).deactivateIndicator();
         if(swipeRefreshLayout != null)
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        inProgress = false;
    }

    /**
     * Open the URL returned by the offer click request
     */

    @Override
    public void onPostOfferSuccessCallback(String postOfferResponse) {
        // The indicator is hidden before any checks, so it also goes away when the response is
        // ignored.
        if(!(getActivity() == null || getActivity().isFinishing()))
            ((MainActivity)getActivity()).deactivateIndicator();
        // The click response is used directly as the URL to open. It is ignored when no offer
        // click is pending, or when the user has left the screen.
        if(postOfferResponse != null && offerUnderClickRequest != null && isAdded()){

            // In-app offers open inside WebViewActivity. All others go to whatever app handles
            // ACTION_VIEW.
            if(offerUnderClickRequest.getInApp() != null && offerUnderClickRequest.getInApp()) {
                // In-app offers load the response URL through the "url" extra.
                Intent intent = new Intent(getActivity(), WebViewActivity.class);

                // With an app user, the URL is passed unchanged.
                if (DroidBountyApplication.getAppUser() != null){
                    intent.putExtra("url", postOfferResponse);
                }
                else{
                    // Without a user, a warning toast is shown and literal u and a query
                    // parameters are appended before loading.
                    Toast.makeText(getActivity(), "Warning: no user object", Toast.LENGTH_SHORT).show();
                    String encodedURL = postOfferResponse + "&u=USER_TOKEN&a=APP_TOKEN";
                    intent.putExtra("url", encodedURL);
                }
                startActivity(intent);
            }
           else{
                try {

                    // Other offers go to whichever app handles ACTION_VIEW for this URI.
                    Intent i = new Intent(Intent.ACTION_VIEW,  Uri.parse(postOfferResponse));
                    startActivity(i);
                }
                catch (ActivityNotFoundException e){
                    // No handler was found, so an error dialog shows the failing URL.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                            android.R.style.Theme_DeviceDefault_Light_Dialog);
                    builder.setTitle("Error: invalid URL");
                    builder.setMessage("Unable to open this URL: " + postOfferResponse);
                    builder.setNegativeButton("Cancel", null);
                    builder.show();
                }
            }
        }
    }

    @Override
    public void onPostOfferFailedCallback(Exception error){
        // Only a VolleyError with a network response is inspected, and only while the fragment is
        // added.
        if (error != null && error instanceof VolleyError) {
            VolleyError volleyError = (VolleyError) error;
            NetworkResponse response = volleyError.networkResponse;
            if (response != null && isAdded()) {
                switch (response.statusCode) {
                    // Status 410 shows an "offer no longer available" dialog. Other statuses and
                    // errors show nothing.
                    case 410:
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                                android.R.style.Theme_DeviceDefault_Light_Dialog);
                        builder.setTitle("Error");
                        builder.setMessage("This offer is no longer available.");
                        builder.setPositiveButton("Ok", null);
                        builder.show();
                        break;
                }
            }
        }

     // Whatever the error, the indicator is hidden and the detail dialog is closed.
     if(!(getActivity() == null || getActivity().isFinishing()))
            ((MainActivity)getActivity()).deactivateIndicator();
        closeOfferDialog();
    }

    /**
     * Finds the child fragment tagged "fragment_bonus_detail", casts it to ABOBaseDialog and
     * closes it. Does nothing if no such fragment exists.
     */
    private void closeOfferDialog(){
        Fragment prev = getChildFragmentManager().findFragmentByTag("fragment_bonus_detail");
        if(prev != null){
            ((ABOBaseDialog)prev).closeDialog();
        }
    }

}

/*
 * Shows a list of offers and turns a tap on one into either a direct URL launch or a post-offer
 * request through the shared offers manager. Each resume rebuilds the list from the one given to
 * setPowerOfferWallList. Entries without an id are dropped, promoted ones go to the front, and a
 * locally built SDK offer is added unless an on-demand offer is already there. The request's
 * answer arrives in postOfferCallback, which reads offerUnderClickRequest to choose an in-app web
 * view, an external viewer or the link checker. Each step sends an analytics event labelled by
 * generateLabel, and the host activity is cast to MainActivity for the busy indicator and data
 * reloads.
 */
package net.telrerio.android.ui.fragments.targets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.MainActivity;
import net.telrerio.android.R;
import net.telrerio.android.adapter.OfferListAdapter;
import net.telrerio.android.model.Offer;
import net.telrerio.android.net.managers.ABOOffersManager;
import net.telrerio.android.ui.LinkCheckerActivity;
import net.telrerio.android.ui.WebViewActivity;
import net.telrerio.android.ui.base.BaseFragment;
import net.telrerio.android.ui.common.ABOLog;
import net.telrerio.android.ui.common.NpaLinearLayoutManager;
import net.telrerio.android.ui.common.Constants;

public class DownloadsFragment extends BaseFragment{

    private final String TAG = "DownloadsFragment";
    /**
     * Singleton fetched in onCreateView, so openOffer and postOfferClickRequest rely on the view
     * having been created first.
     */
    private ABOOffersManager offersManager;
    /**
     * Offer whose post request is in flight, set in openOffer just before the request so the
     * callbacks can read its id, credits and type; a later tap overwrites it, so a late answer is
     * tracked against the newest offer.
     */
    private Offer offerUnderClickRequest;
    private Tracker mTracker;
    /**
     * Set in onAttach and cast to MainActivity wherever the indicator, countdown or data reload is
     * needed.
     */
    private Activity mActivity;
    /**
     * Receives the outcome of offersManager.postOffer; both paths first turn off the busy
     * indicator that showProgressDialog switched on.
     */
    private ABOOffersManager.PostOfferCallback postOfferCallback = new ABOOffersManager.PostOfferCallback() {
        @Override
        public void onPostOfferSuccessCallback(String url) {
            if(mActivity!=null && !mActivity.isFinishing()) {
                ((MainActivity) mActivity).deactivateIndicator();
            }
            // A null URL counts as a failed answer: nothing is opened and only
            // OfferWall_PostOfferResponse_error is sent, with "response_null" at the end of the
            // label.
            if(url!=null) {
                String label = generateLabel(null);
                ABOLog.d(TAG, "PostOfferClick successful: " + url);
                    // getInApp returns a Boolean object, so it is checked for null before
                    // unboxing; only an explicit true opens the in-app web view.
                    if (offerUnderClickRequest != null && offerUnderClickRequest.getInApp() != null && offerUnderClickRequest.getInApp()) {
                        Intent intent = new Intent(mActivity, WebViewActivity.class);
                        // With an app user the URL is passed unchanged; without one a toast is
                        // shown and literal u and a query parameters are appended to it.
                        if (DroidBountyApplication.getAppUser() != null) {
                            intent.putExtra("url", url);
                        } else {
                            Toast.makeText(mActivity, "Warning: no user object", Toast.LENGTH_SHORT).show();
                            intent.putExtra("url", url + "&u=" + "USER_TOKEN" + "&a=" + "APP_TOKEN");
                        }
                        // As below, the screen is opened only while the fragment is attached.
                        if (getActivity() != null) {
                            startActivity(intent);
                        }
                        // The event value is the offer's credits, as in the other offer events
                        // here.
                        mTracker.send(new HitBuilders.EventBuilder("OfferWall_OpenPostOffer_inapp", offerUnderClickRequest.getId()).setLabel(label).setValue(offerUnderClickRequest.getCredits()).build());
                    } else {
                        try {
                            // Offers whose type contains "cpa" open in any app that handles
                            // ACTION_VIEW; other types go to the link checker screen. With no
                            // stored offer neither branch runs and nothing is opened.
                            if(offerUnderClickRequest!=null && offerUnderClickRequest.getType().contains("cpa")){
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                if (getActivity() != null) {
                                    startActivity(intent);
                                }
                                if(offerUnderClickRequest !=null) {
                                    mTracker.send(new HitBuilders.EventBuilder("OfferWall_OpenPostOffer_external", offerUnderClickRequest.getId()).setLabel(label).setValue(offerUnderClickRequest.getCredits()).build());
                                } else {
                                    mTracker.send(new HitBuilders.EventBuilder("OfferWall_OpenPostOffer_external", "no_offer_id").setLabel(label).setValue((long) 0).build());
                                }
                            } else if(offerUnderClickRequest!=null) {
                                // Falls back to the current host when the field is unset, because
                                // the intent and the MainActivity cast below need an activity
                                // instance.
                                if(mActivity==null){
                                    mActivity = getActivity();
                                }
                                Intent intent = new Intent(mActivity, LinkCheckerActivity.class);
                                // The link checker gets the host's countdown status, the URL and
                                // the offer itself as extras.
                                intent.putExtra("countdown_status", ((MainActivity) mActivity).getCountdownStatus());
                                if (DroidBountyApplication.getAppUser() != null) {
                                    intent.putExtra("url", url);
                                    intent.putExtra("offer", offerUnderClickRequest);
                                } else {
                                    Toast.makeText(mActivity, "Warning: no user object", Toast.LENGTH_SHORT).show();
                                    intent.putExtra("url", url + "&u=" + "USER_TOKEN" + "&a=" + "APP_TOKEN");
                                    intent.putExtra("offer", offerUnderClickRequest);
                                }

                                if (offerUnderClickRequest != null) {
                                    mTracker.send(new HitBuilders.EventBuilder("OfferWall_OpenPostOffer_LinkChecker", offerUnderClickRequest.getId()).setLabel(label).setValue(offerUnderClickRequest.getCredits()).build());
                                } else {
                                    mTracker.send(new HitBuilders.EventBuilder("OfferWall_OpenPostOffer_LinkChecker", "no_offer_id").setLabel(label).setValue((long) 0).build());
                                }

                                if (getActivity() != null) {
                                    getActivity().startActivity(intent);
                                    // The slide animation is applied right after the launch so it
                                    // replaces the default transition for this screen.
                                    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                                }
                            }
                        } catch (ActivityNotFoundException e) {
                            // Reached when no installed app can handle the ACTION_VIEW intent; the
                            // dialog shows the URL and the error label carries it as
                            // "invalid_url_<url>".
                            e.printStackTrace();

                            String errorLabel = generateLabel("invalid_url_" + url);
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity, android.R.style.Theme_DeviceDefault_Light_Dialog);
                            dialogBuilder.setTitle("Error: invalid URL");
                            dialogBuilder.setMessage("Unable to open this URL: " + url);
                            dialogBuilder.setNegativeButton("Cancel", null);
                            dialogBuilder.show();

                            if (offerUnderClickRequest != null) {
                                mTracker.send(new HitBuilders.EventBuilder("OfferWall_OpenPostOffer_error", offerUnderClickRequest.getId()).setLabel(errorLabel).setValue(offerUnderClickRequest.getCredits()).build());
                            } else {
                                mTracker.send(new HitBuilders.EventBuilder("OfferWall_OpenPostOffer_error", "no_offer_id").setLabel(errorLabel).setValue((long) 0).build());
                            }
                        }
                    }
            } else {
                String label = generateLabel("response_null");
                if (offerUnderClickRequest != null) {
                    mTracker.send(new HitBuilders.EventBuilder("OfferWall_PostOfferResponse_error", offerUnderClickRequest.getId()).setLabel(label).setValue(offerUnderClickRequest.getCredits()).build());
                } else {
                    mTracker.send(new HitBuilders.EventBuilder("OfferWall_PostOfferResponse_error", "no_offer_id").setLabel(label).setValue((long) 0).build());
                }
            }
        }

        @Override
        public void onPostOfferFailedCallback(final Exception error) {
            ABOLog.d(TAG, "onPostOfferFailedCallback()");
            if(mActivity!=null && !mActivity.isFinishing()) {
                ((MainActivity) mActivity).deactivateIndicator();
            }
            // The detail dialog is closed through a Runnable posted to a Handler on the current
            // thread's looper, with false so no offer reload is asked of the host.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    closeOfferDialog(false);
                }
            });

            // The label starts from the exception message and is replaced by the HTTP status when
            // a Volley response exists; a 410 answer gives
            // "<userId>:<stamp>:post_offer_failed_410" and also shows the "no longer available"
            // dialog.
            String label = generateLabel("post_offer_failed_" + error.getLocalizedMessage());

            if(error instanceof VolleyError) {
                NetworkResponse response = ((VolleyError) error).networkResponse;
                if(response!=null) {
                    label = generateLabel("post_offer_failed_" + response.statusCode);
                }
                if(response!=null && response.statusCode==410 && mActivity!=null && !mActivity.isFinishing()){
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity, android.R.style.Theme_DeviceDefault_Light_Dialog);
                    dialogBuilder.setTitle("Error");
                    dialogBuilder.setMessage("This offer is no longer available.");
                    dialogBuilder.setPositiveButton("Ok", null);
                    dialogBuilder.show();
                }
            }

            if (offerUnderClickRequest != null) {
                mTracker.send(new HitBuilders.EventBuilder("OfferWall_PostOfferFailed_error", offerUnderClickRequest.getId()).setLabel(label).setValue(offerUnderClickRequest.getCredits()).build());
            } else {
                mTracker.send(new HitBuilders.EventBuilder("OfferWall_PostOfferFailed_error", "no_offer_id").setLabel(label).setValue((long) 0).build());
            }
        }
    };
    private RecyclerView offerListView;
    private List<Offer> offerPowerWallList;
    private SwipeRefreshLayout swipeRefreshLayout;
    OfferListAdapter offerListAdapter;
    private NpaLinearLayoutManager linearLayoutManager;
    private AlertDialog mAlertDialog;
    private RelativeLayout mainContainer;

    public DownloadsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offer_list, container, false);

        // Tracker and offers manager are fetched here, so the lifecycle methods and callbacks that
        // use mTracker or offersManager assume the view was created.
        mTracker = ((DroidBountyApplication) getActivity().getApplication()).getDefaultTracker();
        offersManager = ABOOffersManager.getInstance(getActivity());

        mainContainer = (RelativeLayout) view.findViewById(R.id.offers_container_fl);
        offerListView = (RecyclerView) view.findViewById(R.id.offerListView);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_zone);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefreshLayout.setColorSchemeResources(R.color.color_primary, R.color.color_primary_dark, android.R.color.black, R.color.actionbar_gradient_light);
        // A pull asks the host to reload user data and the countdown toolbar, then stops the
        // spinner at once; the offer list itself is not reloaded here.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(mTracker!=null) {
                    mTracker.send(new HitBuilders.EventBuilder("PullToRefresh", "refresh_offerwall").build());
                }
                ((MainActivity)mActivity).updateUserData();
                ((MainActivity)mActivity).setupCountdownToolbar();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // The adapter starts empty; updateWallList fills it on each resume.
        ArrayList<Offer> offerList = new ArrayList<>();
        offerListAdapter = new OfferListAdapter(this, getActivity(), offerList);
        offerListView.setAdapter(offerListAdapter);

        linearLayoutManager = new NpaLinearLayoutManager(getActivity());
        offerListView.setLayoutManager(linearLayoutManager);
    }

     @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the page becomes visible while already resumed, onResume is run again so the list
        // is rebuilt and any open detail dialog is closed.
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        mTracker.send(new HitBuilders.AppViewBuilder().build());

        // The rebuild is posted to the UI thread through the host activity.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateWallList();
            }
        });
        // Closing with true dismisses a visible detail dialog and asks the host to fetch offers
        // again; dialogClosed then restores the adapter's hidden item view.
        closeOfferDialog(true);
        dialogClosed();

        if (!getUserVisibleHint()) {
            return;
        }
    }

    public void dialogClosed(){
        // restore the visibility of the adapter's current item view
        if(offerListAdapter!=null) {
            // The adapter's current view may be null when no item has been chosen, so nothing is
            // restored then.
            if(offerListAdapter.getCurrentView()!=null) {
                offerListAdapter.getCurrentView().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Banner placeholders open their link directly without a post request; every other offer is
     * stored, posted and the indicator shown, and postOfferCallback turns the indicator off again.
     */
    public void openOffer(Offer offer) {
        dialogClosed();
        String label = generateLabel(null);
        mTracker.send(new HitBuilders.EventBuilder("OfferWall_OfferClick", offer.getId()).setLabel(label).setValue(offer.getCredits()).build());

        if (offer.getIsBannerPlaceholder()) {
            String url = offer.getBanner().getLink();
            try {
                ABOLog.d(TAG, "open banner url: " + url);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                mTracker.send(new HitBuilders.EventBuilder("OfferWall_OpenBannerURL", offer.getId()).setLabel(label).setValue(offer.getCredits()).build());
            } catch (ActivityNotFoundException e) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity, android.R.style.Theme_DeviceDefault_Light_Dialog);
                dialogBuilder.setTitle("Error: invalid URL");
                dialogBuilder.setMessage("Unable to open this URL: " + url);
                dialogBuilder.setNegativeButton("Cancel", null);
                dialogBuilder.show();
                // A failed banner launch also closes the detail dialog without asking for an offer
                // reload.
                closeOfferDialog(false);
                mTracker.send(new HitBuilders.EventBuilder("OfferWall_OpenBannerURL_error", offer.getId()).setLabel(label).setValue(offer.getCredits()).build());
            }
        } else {
            mTracker.send(new HitBuilders.EventBuilder("OfferWall_RequestPostOffer", offer.getId()).setLabel(label).setValue(offer.getCredits()).build());
            // Must be stored before the request, since postOfferCallback reads this field to
            // choose how to open the URL and what to track.
            offerUnderClickRequest = offer;
            postOfferClickRequest(offer);
            showProgressDialog();
        }
    }

    public void showProgressDialog(){
        if(mActivity!=null && !mActivity.isFinishing()) {
            ((MainActivity) mActivity).activateIndicator();
        }
    }

    private String generateLabel(String appendix){
        String userId = "no_user_id";

        // Without an app user the label still starts with a field, "no_user_id", so every label
        // keeps the same shape.
        if (DroidBountyApplication.getAppUser() != null) {
            userId = String.valueOf(DroidBountyApplication.getAppUser().getId());
        }

        Calendar calendar = Calendar.getInstance();
        // The stamp uses "HH", a 24-hour clock. Labels read "<userId>:<stamp>" plus ":<appendix>"
        // when one is given.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String date = dateFormat.format(calendar.getTime());

        if(appendix!=null){
            return userId + ":" + date + ":" + appendix;
        } else {
            return userId + ":" + date;
        }
    }

    /**
     * Post the offer click
     */
    private void postOfferClickRequest(Offer offer) {
        // The answer is delivered later to postOfferCallback, not returned here.
        offersManager.postOffer(offer, false, postOfferCallback);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing switches off the busy indicator and dismisses any shown alert; the reference is
        // then cleared so a later pause skips the dismiss.
        if(mActivity!=null && !mActivity.isFinishing()) {
            ((MainActivity) mActivity).deactivateIndicator();
        }
        if(mAlertDialog!=null && mAlertDialog.isShowing()){
            mAlertDialog.dismiss();
        }
        mAlertDialog = null;
    }

    public void setPowerOfferWallList(List<Offer> offerWall) {
        // Only the reference is stored; nothing is redrawn until updateWallList runs, as it does
        // on each resume.
        offerPowerWallList = offerWall;
    }

    public void updateWallList() {
        // Before any list has been set this does nothing, not even the indicator reset.
        if (offerPowerWallList != null) {
            updateWallList(offerPowerWallList);
        }
    }

    private void updateWallList(List<Offer> offerWall) {
        if (offerListAdapter != null) {
            // A null or empty list shows only the SDK offer, so the screen is never left with zero
            // entries.
            if (offerWall != null && offerWall.size() > 0) {
                //reset the refreshing
                swipeRefreshLayout.setRefreshing(false);

                //reset the offer list
                ArrayList<Offer> newOfferList = new ArrayList<>();

                //sort the list with promoted on first position
                for (Offer offer : offerWall) {
                    //skip offers without an id
                    if(offer!=null && offer.getId()!=null) {
                        // Each promoted offer is inserted at index 0, so among promoted offers the
                        // last one met ends up first: promoted A then B, then plain C, yields [B,
                        // A, C].
                        if (offer.getPromoted()) {
                            newOfferList.add(0, offer);
                        } else {
                            newOfferList.add(offer);
                        }
                    }
                }
                // The SDK offer is inserted after sorting, so its placement index counts from the
                // sorted list.
                addFyberSDKOffer(newOfferList);
                offerListAdapter.setOffers(newOfferList);

            } else {
                //if no offers are available, only display the fyber offer
                showOnlyFyberOffer();
            }
            // The redraw, the data change notice and the scroll run on the UI thread; this step
            // reads mActivity without a null check, so the fragment must be attached.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // invalidate all views, this makes sure the RecyclerView is re-drawn
                    mainContainer.invalidate();
                    offerListView.invalidate();
                    offerListAdapter.notifyDataSetChanged();

                    //Scroll offer list on the top
                    scrollUp();
                }
            });
        }
        // The indicator is switched off whether or not the adapter existed.
        if(mActivity!=null) {
            ((MainActivity) mActivity).deactivateIndicator();
        }
    }

    public void scrollUp() {
        if (this.offerListView != null) {
            // Posting lets the scroll run after the view handles the new data instead of before
            // it.
            this.offerListView.post(new Runnable() {
                @Override
                public void run() {
                    offerListView.scrollToPosition(0);
                }
            });
        }
    }

    public void showOnlyFyberOffer(){
        if(mActivity!=null) {
            ((MainActivity) mActivity).deactivateIndicator();
        }
        if(swipeRefreshLayout!=null) {
            // Stopping the spinner is posted to the layout's queue rather than done inline.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }

        //create the offer list
        ArrayList<Offer> newOfferList = new ArrayList<>();
        addFyberSDKOffer(newOfferList);
        //update adapter
        if(offerListAdapter!=null) {
            offerListAdapter.setOffers(newOfferList);
        }
    }

    private void closeOfferDialog(boolean updateOffers){
        // The detail dialog is looked up by tag in the child fragment manager and closed only
        // while visible; dismissAllowingStateLoss lets this run after state has been saved, and
        // any exception, including a failed cast, is printed and ignored.
        Fragment offerDetailFragment = getChildFragmentManager().findFragmentByTag("fragment_offer_detail");
        if(offerDetailFragment!=null) {
            try {
                DialogFragment df = (DialogFragment) offerDetailFragment;
                if (df.isVisible()) {
                    df.dismissAllowingStateLoss();
                    if(updateOffers) {
                        // Only callers passing true, such as onResume, ask the host to fetch
                        // offers again after the dialog closes.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity)getActivity()).getOffers();
                            }
                        });
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds one locally built SDK offer with fixed title, description, credits, icon, id and price,
     * unless an offer whose id equals ON_DEMAND_STRING is already present.
     */
    private void addFyberSDKOffer(ArrayList<Offer> offerList){
        try {
            if (offerList != null && !containsVodOffer(offerList)) {
                String icon_path = "android.resource://net.telrerio.android/2131231005";
                Uri offerWallIcon = Uri.parse(icon_path);

                Offer offer = new Offer();
                offer.setTitle(getString(R.string.offer_list_fyber_title));
                offer.setRequiredActions(getString(R.string.offer_list_fyber_description));
                offer.setUserCredits(Constants.OFFER_FYBER_SDK_CREDITS);
                offer.setIcon(offerWallIcon.toString());
                offer.setId(Constants.OFFER_FYBER_SDK_TYPE);
                offer.setPrice(10000);

                // A list at least as long as the placement index gets the offer at that index; a
                // shorter list gets it at the end.
                if (offerList.size() >= Constants.FYBER_SDK_PLACEMENT_POS) {
                    offerList.add(Constants.FYBER_SDK_PLACEMENT_POS, offer);
                } else {
                    offerList.add(offer);
                }
            }
        } catch(Exception e){

        }
    }

    /**
     * Linear scan that skips null entries and null ids and returns true at the first id equal to
     * ON_DEMAND_STRING.
     */
    private boolean containsVodOffer(ArrayList<Offer> offerList){
        for(int i=0; i<offerList.size();i++){
            if(offerList.get(i)!=null) {
                if (offerList.get(i).getId() != null) {
                    if (offerList.get(i).getId().equals(Constants.ON_DEMAND_STRING)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}

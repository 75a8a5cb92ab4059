/*
 * Builds the play-and-earn list: stage rows for apps that are already installed, followed by
 * install offers for apps that are not. Both go into one mixed list of title Strings, Integer
 * view-type markers and model objects, which is passed to PlayAndEarnAdapter. Each resume or
 * pull-to-refresh refreshes credits and then chains two requests: stage statuses first, then
 * new-app offers. The offers callback finishes the list, toggles the empty layout and rebuilds the
 * adapter. The isUpdating flag spans that chain, blocking a second load and swallowing list
 * touches until it is cleared. Play and install taps go through a terms and permissions dialog
 * chain when usage access is missing, and an app-ops watch relaunches MainActivity once access is
 * granted.
 */
package net.telrerio.android.ui.fragments.targets;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.swrve.sdk.SwrveResource;
import com.swrve.sdk.SwrveSDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.MainActivity;
import net.telrerio.android.R;
import net.telrerio.android.adapter.PlayAndEarnAdapter;
import net.telrerio.android.model.AppUserData;
import net.telrerio.android.model.Offer;
import net.telrerio.android.model.OfferWallList;
import net.telrerio.android.model.StatusStage;
import net.telrerio.android.net.managers.ABOOffersManager;
import net.telrerio.android.net.managers.ABOUserManager;
import net.telrerio.android.ui.base.BaseFragment;
import net.telrerio.android.ui.common.LinearLayoutFade;
import net.telrerio.android.ui.common.NpaLinearLayoutManager;
import net.telrerio.android.ui.common.StatusStageComparator;
import net.telrerio.android.ui.dialogs.ABOPermissionsDialog;
import net.telrerio.android.ui.dialogs.ABOPlayAndEarnAcceptTermsDialog;
import net.telrerio.android.ui.dialogs.ABOPlayAndEarnDontForgetDialog;
import net.telrerio.android.ui.dialogs.ABOPlayAndEarnStageLockedDialog;
import net.telrerio.android.ui.dialogs.ABOPlayAndEarnTermsDialog;
import net.telrerio.android.ui.common.Constants;

public class PlayAndEarnFragment extends BaseFragment {

    final String TAG = PlayAndEarnFragment.class.getSimpleName();

    private RecyclerView rvPlayAndEarnOffers;
    private LinearLayout llEmptyOffers;
    private PlayAndEarnAdapter playAndEarnAdapter;
    private LinearLayoutFade llPotentialEarningsBubble;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * True from the start of a stage-status request until an offers callback, an early return or
     * setAdapter clears it; while true, refresh skips a new load and the list swallows touches.
     */
    private boolean isUpdating;
    /**
     * Mixed rows for the adapter: title Strings, Integer markers, StatusStage and Offer objects.
     * The same instance is cleared and refilled on each load, and every setAdapter call hands it
     * to a new adapter.
     */
    private ArrayList<Object> items;
    /**
     * Replaced by each setAdapter call, so it belongs to the adapter now shown; the bubble click
     * uses it to find a row's view.
     */
    private NpaLinearLayoutManager npaLinearLayoutManager;
    /**
     * Row the potential-earnings bubble is pinned to; set on bubble click and read by the scroll
     * listener.
     */
    private View desiredView;
    /**
     * Keeps the scroll listener from starting a fade-out on every scroll event while the row stays
     * off the top.
     */
    private boolean bubbleHasFadedOut = false;
    private boolean bannerMode = false;
    private AppOpsManager.OnOpChangedListener onOpChangedListener;
    /**
     * Private and static, so it is shared by every instance of this fragment and is only ever set
     * to true: within one process the don't-forget dialog is offered at most once from here, even
     * if it is closed without tapping Got it.
     */
    private static boolean showingDontForget = false;

    private Tracker tracker;
    private ABOOffersManager offersManager;
    /**
     * Thumbnail of the first matching banner resource found in onCreateView, or empty when none
     * matched; copied onto every new adapter.
     */
    private String ahuBannerUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_play_and_earn, container, false);
        llPotentialEarningsBubble = (LinearLayoutFade) view.findViewById(R.id.ll_earning_potential_bubble);
        rvPlayAndEarnOffers = (RecyclerView) view.findViewById(R.id.rv_play_and_earn);
        llEmptyOffers = (LinearLayout) view.findViewById(R.id.layout_empty_offers);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_play_and_earn);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_primary, R.color.color_primary_dark, android.R.color.black, R.color.actionbar_gradient_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Credits refresh on every pull, even when the offer load is skipped.
                updateCredits();
                // A load still in flight ends the refresh itself.
                if (!isUpdating) {
                    getOfferWallStatuses();
                }
            }
        });

        tracker = ((DroidBountyApplication) getActivity().getApplication()).getDefaultTracker();

        items = new ArrayList<>();

        offersManager = ABOOffersManager.getInstance(getActivity());
        // Returning true consumes each touch while a load runs, so rows cannot be scrolled or
        // tapped in a list that is about to be replaced.
        rvPlayAndEarnOffers.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isUpdating) {
                    return true;
                }
                return false;
            }
        });

        // Find AppHunter banner if available
        Map<String, SwrveResource> resources = SwrveSDK.getResourceManager().getResources();
        // Resources come from the Swrve resource manager; the loop stops at the first whose
        // item_class matches ignoring case, so with several matches only the first one iterated
        // counts.
        ahuBannerUrl = "";
        if (resources != null && resources.size() > 0) {
            for (SwrveResource resource : resources.values()) {
                if (resource.getAttributeAsString("item_class", "").equalsIgnoreCase("apphunter_banner")) {
                    ahuBannerUrl = resource.getAttributeAsString("thumbnail", "");
                    break;
                }
            }
        }

        // Show only AppHunter banner if bannerMode is active and hide swipe to refresh
        if (bannerMode) {
            swipeRefreshLayout.setEnabled(false);
            // Integer items are view type markers for the adapter
            items.add(Integer.valueOf(4));
            // onResume still calls updateCredits and getOfferWallStatuses, but in this mode both
            // only hide the indicator, so the list stays the single marker 4.
            setAdapter();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including the first, so this is where a non-banner list is first
        // loaded; onCreateView sets no adapter outside banner mode.
        updateCredits();
        if (!isUpdating) {
            getOfferWallStatuses();
        }
    }

    /**
     * Read in onCreateView and by both loaders, so it must be called before the view is created
     * for the banner-only list to appear.
     */
    public void showBannerOnly(boolean bannerMode) {
        this.bannerMode = bannerMode;
    }

    /**
     * Handles the adapter's four callbacks; play and install both pass through the same
     * usage-access check before acting.
     */
    private PlayAndEarnAdapter.ItemClickListener itemClickListener = new PlayAndEarnAdapter.ItemClickListener() {
        @Override
        public void onPlayClickListener(StatusStage statusStage) {
            // Stored before any check, so the offer is recorded even when the terms dialog opens
            // instead.
            DroidBountyApplication.setCurrentPlayAndEarnOffer(statusStage);
            if (tracker != null && statusStage != null) {
                // Label example: bundle id com.a.b with a pending stage whose getStage() gives 2
                // yields com.a.b_stage: 2; with no pending stage the label ends at _stage: .
                StringBuilder label = new StringBuilder();
                label.append(statusStage.getBundleId());
                label.append("_stage: ");
                if (statusStage.getPendingStage() != null) {
                    label.append(statusStage.getPendingStage().getStage());
                }
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(Constants.GA_PLAY_EARN_CATEGORY)
                        .setAction("AppPlay_Click")
                        .setLabel(label.toString())
                        .build());
            }

            final MainActivity activity = (MainActivity) getActivity();
            int version = android.os.Build.VERSION.SDK_INT;
            // Missing usage access on Lollipop or later starts the app-ops watch and opens the
            // terms chain instead of playing; on older versions the check is skipped.
            if (!activity.hasPermission() && version >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                setOnOpListener();
                showTermsOfUseDialog();
            } else {
                // secondsToUnlock() of zero or more routes to the locked dialog; a negative value,
                // a null stage or no pending stage falls through to startApp.
                if (statusStage != null && statusStage.getPendingStage() != null && statusStage.getPendingStage().secondsToUnlock() >= 0) {
                    activity.showDialog(ABOPlayAndEarnStageLockedDialog.newInstance(statusStage, activity));
                } else {
                    activity.startApp(statusStage);
                }
            }
        }

        @Override
        public void onInstallClickListener(Offer offer) {
            DroidBountyApplication.setCurrentPlayAndEarnOffer(offer);
            String bundleId = offer.getBundleId();
            // Label is bundle id, underscore, provider, e.g. com.a.b_prov; with no bundle id it is
            // the provider alone.
            String name = (bundleId != null ? bundleId.concat("_") : "").concat(offer.getProvider());
            tracker.send(new HitBuilders.EventBuilder().setCategory(Constants.GA_PLAY_EARN_CATEGORY).setAction("AppInstall_Click").setLabel(name).build());

            Map<String, String> event = new HashMap<>();
            // The install event is sent before the access check, so it counts taps that end in the
            // terms dialog too.
            event.put(Constants.SWRVE_KEY_INSTALL, "true");
            SwrveSDK.event(Constants.SWRVE_KEY_CATEGORY_PE_TERMS, event);

            final MainActivity activity = (MainActivity) getActivity();
            int version = android.os.Build.VERSION.SDK_INT;
            if (!activity.hasPermission() && version >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                setOnOpListener();
                showTermsOfUseDialog();
            } else {
                activity.openGooglePlay(offer);
            }
        }

        @Override
        public void onInfoClickListener() {
            tracker.send(new HitBuilders.EventBuilder(Constants.GA_PLAY_EARN_CATEGORY, "Banner_Click").build());

            ((MainActivity) getActivity()).showFAQ("https://support.example/hc/en-us/articles/115006817748");
        }

        @Override
        public void onPotentialEarningsClickListener(int position) {
            // Each click starts its own timer. When any of them finishes, it fades the bubble if
            // visible and removes the shared scroll listener, which also stops tracking for a
            // bubble opened by a later click.
            final int timerTime = Constants.SIX_SECONDS_IN_MILLISECONDS;
            final int secondsSpan = 1000;
            new CountDownTimer(timerTime, secondsSpan) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    if (llPotentialEarningsBubble.getVisibility() == View.VISIBLE) {
                        llPotentialEarningsBubble.fadeOut();
                    }
                    rvPlayAndEarnOffers.removeOnScrollListener(onScrollListener);
                }
            }.start();
            // position must be a row that is laid out now, since its view is read at once. The
            // bubble's top goes at the row's bottom minus the margin: with y 300, height 200 and
            // margin 20 it lands at 480.
            View view = npaLinearLayoutManager.findViewByPosition(position);
            desiredView = view;
            llPotentialEarningsBubble.setY(desiredView.getY() + desiredView.getHeight() - Constants.POTENTIAL_EARNINGS_BUBBLE_BOTTOM_MARGIN);
            llPotentialEarningsBubble.fadeIn();
            // The scroll listener keeps the bubble moving with the row until a timer removes it.
            rvPlayAndEarnOffers.addOnScrollListener(onScrollListener);
        }
    };

    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Fades out once the row's bottom, less the margin, passes the list's top. With height
            // 200 and margin 20 that is y <= -180, where the bubble would sit at 0 or above.
            if (desiredView.getY() <= -desiredView.getHeight() + Constants.POTENTIAL_EARNINGS_BUBBLE_BOTTOM_MARGIN) {
                if (!bubbleHasFadedOut) {
                    llPotentialEarningsBubble.fadeOut();
                    bubbleHasFadedOut = true;
                }
            } else {
                // Coming back into range shows the bubble at once, without a fade, and then
                // repositions it.
                if (bubbleHasFadedOut) {
                    llPotentialEarningsBubble.setVisibility(View.VISIBLE);
                    bubbleHasFadedOut = false;
                }
                llPotentialEarningsBubble.setY(desiredView.getY() + desiredView.getHeight() - Constants.POTENTIAL_EARNINGS_BUBBLE_BOTTOM_MARGIN);
            }
        }
    };

    /**
     * Terms dialog leads to the accept dialog through its Next callback, and accepting opens the
     * permissions dialog; declining does nothing, leaving the app-ops watch from setOnOpListener
     * in place until destroy.
     */
    private void showTermsOfUseDialog() {
        ABOPlayAndEarnTermsDialog terms = ABOPlayAndEarnTermsDialog.newInstance(new ABOPlayAndEarnTermsDialog.ItemClickListener() {
            @Override
            public void onNextClickListener() {
                showAcceptTermsDialog();
            }
        });
        ((MainActivity) getActivity()).showDialog(terms);
    }

    private void showAcceptTermsDialog() {
        final MainActivity activity = (MainActivity) getActivity();
        // The Next tap can arrive after this fragment is detached, so the activity is checked
        // first.
        if (activity != null) {
            activity.showDialog(ABOPlayAndEarnAcceptTermsDialog.newInstance(new ABOPlayAndEarnAcceptTermsDialog.TermsClickListener() {
                @Override
                public void onAcceptClickListener() {
                    ABOPermissionsDialog urgent = ABOPermissionsDialog.newInstance();
                    activity.showDialog(urgent);
                }

                @Override
                public void onDeclineClickListener() {
                }
            }));
        }
    }

    /**
     * Keeps offers whose bundle id is not an installed package. The copy is edited while the
     * original is walked, so removals don't shift the loop index; each matching original entry
     * removes one equal entry from the copy, so duplicates are removed too.
     */
    private ArrayList<Offer> removeInstalledAppsOffers(ArrayList<Offer> originalOffers) {
        ArrayList<String> packageNames = getPackageNames();
        ArrayList<Offer> alternativeOffers = new ArrayList<>(originalOffers);
        for (int i = 0; i < originalOffers.size(); i++) {
            String currentPackageName = originalOffers.get(i).getBundleId();
            if (packageNames.contains(currentPackageName)) {
                alternativeOffers.remove(originalOffers.get(i));
            }
        }

        return alternativeOffers;
    }

    /**
     * Opposite filter to removeInstalledAppsOffers: keeps only stages whose bundle id is
     * installed, so stages for a and b with only a installed leave just a.
     */
    private ArrayList<StatusStage> removeInstalledAppsStages(ArrayList<StatusStage> originalStages) {
        ArrayList<String> packageNames = getPackageNames();
        ArrayList<StatusStage> alternativeStages = new ArrayList<>(originalStages);
        for (int i = 0; i < originalStages.size(); i++) {
            StatusStage currentStage = originalStages.get(i);
            String bundleId = currentStage.getBundleId();
            if (!packageNames.contains(bundleId)) {
                alternativeStages.remove(currentStage);
            }
        }

        return alternativeStages;
    }

    /**
     * Flags 0 asks only for basic package info; the list is rebuilt on every call, so each filter
     * queries the installed apps afresh.
     */
    private ArrayList<String> getPackageNames() {
        final PackageManager pm = getActivity().getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        ArrayList<String> packageNames = new ArrayList<>();
        for (int i = 0; i < packages.size(); i++) {
            packageNames.add(packages.get(i).packageName);
        }
        return packageNames;
    }

    /**
     * True when items holds no StatusStage, including when it is empty; the offers callback uses
     * this to choose between marker 1 and marker 2 and to skip the new-apps title.
     */
    private boolean checkShowBubble(ArrayList<Object> items) {
        boolean showBubble = true;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof StatusStage) {
                showBubble = false;
                break;
            }
        }
        return showBubble;
    }

    private void getOfferWallStatuses() {
        // Nothing to load in banner mode
        if (bannerMode) {
            hideUpdateIndicator();
        } else {
            // Set before the request so refresh and touch handling see the load at once; it stays
            // true through the follow-up offers request.
            isUpdating = true;
            offersManager.getStageStatuses(new ABOOffersManager.StageOffersStatusCallback() {
                @Override
                public void onStageOffersStatusSuccessCallback(ArrayList<StatusStage> statusStages) {
                    // A reply after the user has left the screen is dropped; the next resume
                    // loads again.
                    if (!isAdded()) {
                        isUpdating = false;
                        return;
                    }
                    // The installed filter and sort run before the clear, so the old rows remain
                    // in items until a successful reply is in hand.
                    ArrayList<StatusStage> alternativeStatuses = removeInstalledAppsStages(statusStages);
                    Collections.sort(alternativeStatuses, new StatusStageComparator(getActivity()));
                    items.clear();
                    if (!alternativeStatuses.isEmpty()) {
                        items.add(getActivity().getResources().getString(R.string.play_and_earn_your_apps));
                        items.addAll(alternativeStatuses);
                        final SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.shared_prefs), Context.MODE_PRIVATE);
                        // Shown only when the first-install preference is true, the dialog hasn't
                        // been acknowledged in preferences, and no instance has shown it in this
                        // process.
                        if (!showingDontForget && prefs.getBoolean(Constants.PLAY_EARN_FIRST_INSTALL, false) && !prefs.getBoolean(Constants.PLAY_EARN_DONT_FORGET_SHOWN, false)) {
                            showingDontForget = true;

                            final ABOPlayAndEarnDontForgetDialog dontForget = ABOPlayAndEarnDontForgetDialog.newInstance(new ABOPlayAndEarnDontForgetDialog.DontForgetListener() {
                                @Override
                                public void onGotItClickListener() {
                                    prefs.edit().putBoolean(Constants.PLAY_EARN_DONT_FORGET_SHOWN, true).apply();
                                }
                            });

                            ((MainActivity) getActivity()).showDialog(dontForget);
                        }
                    }

                    // Continues the chain with true, so a separator marker can precede the
                    // new-apps title when stage rows exist.
                    getOfferWallNewApps(true);
                }

                @Override
                public void onStageOffersStatusFailedCallback(VolleyError error) {
                    // With the rows cleared, the offers callback finds no StatusStage, so the list
                    // is rebuilt as offers only, with marker 1 first.
                    items.clear();
                    getOfferWallNewApps(false);
                }
            });
        }
    }

    /**
     * Finishes the chain: appends offers after any stage rows, adds markers, toggles the empty
     * layout and rebuilds the adapter. For stages A, B and offers X, Y it gives [your apps, A, B,
     * 0, discover, X, Y], then marker 2 at index 1 makes [your apps, 2, A, B, 0, discover, X, Y].
     */
    private void getOfferWallNewApps(final boolean showSeparator) {
        offersManager.getStageOffers(new ABOOffersManager.StageOffersCallback() {
            @Override
            public void onStageOffersSuccessCallback(OfferWallList offerWallList) {
                // Hidden before the isAdded check, so the activity's indicator stops even when the
                // reply is dropped.
                hideUpdateIndicator();
                if (!isAdded()) {
                    isUpdating = false;
                    return;
                }
                if (offerWallList != null && offerWallList.getOffers() != null) {
                    boolean showBubble = checkShowBubble(items);
                    ArrayList<Offer> alternativeOffers = removeInstalledAppsOffers(offerWallList.getOffers());

                    // The new-apps title is added only when stage rows sit above it; with no
                    // stages the offers follow marker 1 directly.
                    if (!alternativeOffers.isEmpty() && !showBubble) {
                        if (showSeparator) {
                            items.add(Integer.valueOf(0));
                        }
                        items.add(getActivity().getResources().getString(R.string.play_and_earn_discover_new_apps));
                    }
                    items.addAll(alternativeOffers);

                    if (showBubble) {
                        // Index 1 is just after the your-apps title, which is first whenever stage
                        // rows exist.
                        items.add(0, Integer.valueOf(1));
                    } else {
                        items.add(1, Integer.valueOf(2));
                    }
                }
                // checkEmptyOffers looks only at Offer and StatusStage rows, and checkEmptyNewApps
                // may then append markers and a title, all before the adapter is rebuilt from the
                // final list.
                checkEmptyOffers(items);
                checkEmptyNewApps(items);
                setAdapter();
                swipeRefreshLayout.setRefreshing(false);
                isUpdating = false;
            }

            @Override
            public void onStageOffersFailedCallback(VolleyError error) {
                hideUpdateIndicator();
                if (!isAdded()) {
                    isUpdating = false;
                    return;
                }
                // On failure the list keeps whatever the stage step put there, with no markers
                // added, and the adapter is rebuilt from it.
                setAdapter();
                swipeRefreshLayout.setRefreshing(false);
                isUpdating = false;
            }
        });
    }

    /**
     * Shows the empty layout and hides the refresh container when items holds no Offer or
     * StatusStage, e.g. [1] alone; otherwise it shows the list.
     */
    private void checkEmptyOffers(ArrayList<Object> items) {
        boolean shouldBeEmpty = true;

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof Offer || items.get(i) instanceof StatusStage) {
                shouldBeEmpty = false;
                break;
            }
        }

        if (shouldBeEmpty) {
            llEmptyOffers.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.GONE);
            Tracker tracker = ((DroidBountyApplication) getActivity().getApplication()).getDefaultTracker();
            if (tracker != null) {
                tracker.send(new HitBuilders.EventBuilder("Play_Earn_OfferWall", "empty_p&e_offerwall").build());
            }
        } else {
            llEmptyOffers.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When items has rows but no Offer, appends marker 0, the new-apps title and marker 3, so
     * [your apps, 2, A] becomes [your apps, 2, A, 0, discover, 3]. It appends to the field, which
     * is the same list the caller passes in.
     */
    private void checkEmptyNewApps(ArrayList<Object> items) {
        boolean shouldBeEmpty = true;

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof Offer) {
                shouldBeEmpty = false;
                break;
            }
        }

        if (shouldBeEmpty && items.size() > 0) {
            this.items.add(Integer.valueOf(0));
            this.items.add(getActivity().getResources().getString(R.string.play_and_earn_discover_new_apps));
            this.items.add(Integer.valueOf(3));

            Tracker tracker = ((DroidBountyApplication) getActivity().getApplication()).getDefaultTracker();
            if (tracker != null) {
                tracker.send(new HitBuilders.EventBuilder("Play_Earn_OfferWall", "no_more_p&e_offers").build());
            }
        }
    }

    /**
     * The fetched user is not used here; success only tells MainActivity to refresh its credits
     * display, and failure is ignored.
     */
    private void updateCredits() {
        // Nothing to load in banner mode
        if (bannerMode) {
            hideUpdateIndicator();
        } else {
            ABOUserManager userManager = ABOUserManager.getInstance(getActivity());
            userManager.getUser(new ABOUserManager.UserCallback() {
                @Override
                public void onUserSuccessCallback(AppUserData user) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null) {
                        // A NullPointerException from the activity's update is caught and printed
                        // rather than thrown out of the callback.
                        try {
                            mainActivity.updateCredits();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onUserFailedCallback(VolleyError error) {
                }
            });
        }
    }

    /**
     * Builds a fresh adapter and layout manager on each call instead of notifying the old adapter,
     * and clears isUpdating, so every rebuild ends the busy state.
     */
    private void setAdapter() {
        playAndEarnAdapter = new PlayAndEarnAdapter(getActivity(), items, itemClickListener);
        playAndEarnAdapter.ahuBannerUrl = ahuBannerUrl;
        rvPlayAndEarnOffers.setAdapter(playAndEarnAdapter);
        npaLinearLayoutManager = new NpaLinearLayoutManager(getActivity());
        rvPlayAndEarnOffers.setLayoutManager(npaLinearLayoutManager);

        isUpdating = false;
    }

    private void setOnOpListener() {
        final AppOpsManager appOps = (AppOpsManager) getActivity().getSystemService(Context.APP_OPS_SERVICE);
        final int version = android.os.Build.VERSION.SDK_INT;
        // Watching app ops needs KitKat or later. One listener watches at a time, until access is
        // granted or this screen is destroyed.
        if (appOps != null && version >= android.os.Build.VERSION_CODES.KITKAT && onOpChangedListener == null) {
            onOpChangedListener = new AppOpsManager.OnOpChangedListener() {
                @TargetApi(Build.VERSION_CODES.KITKAT)
                @Override
                public void onOpChanged(String s, String s1) {
                    // The callback can fire on any change to the watched op, so only the
                    // usage-stats mode being allowed relaunches the app.
                    int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                            android.os.Process.myUid(), getActivity().getPackageName());
                    if (mode == AppOpsManager.MODE_ALLOWED) {
                        // Stopping and clearing first lets a later setOnOpListener register a
                        // fresh watch and leaves nothing for onDestroy to stop.
                        appOps.stopWatchingMode(this);
                        onOpChangedListener = null;
                        Intent butNowIntent = new Intent(getActivity(), MainActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean(Constants.ARG_COMES_FROM_SETTINGS, true);
                        butNowIntent.putExtras(bundle);
                        // NEW_TASK with CLEAR_TASK replaces the whole task with a new MainActivity
                        // that carries the from-settings flag.
                        butNowIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        getActivity().startActivityForResult(butNowIntent, 7);
                    }
                }
            };
            appOps.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, getActivity().getPackageName(), onOpChangedListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters a watch that is still pending, for example when the user leaves without
        // granting access.
        if (onOpChangedListener != null) {
            ((AppOpsManager) getActivity().getSystemService(Context.APP_OPS_SERVICE)).stopWatchingMode(onOpChangedListener);
            onOpChangedListener = null;
        }
    }

    /**
     * getActivity() returns null after detach, so late network callbacks reach the activity only
     * through this check.
     */
    void hideUpdateIndicator() {
        if (getActivity() != null) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                mainActivity.deactivateIndicator();
            }
        }
    }
}

/*
 * Hosts a three-page tab pager of offer lists and fetches the offers that fill it. Each resume
 * starts requestOffers on a new thread, and a static inProgress flag lets only one fetch run at a
 * time. The fetch is a chain: power offers arrive first and are sorted and split by type into
 * video, stage and download lists, then the regular offers are requested and appended to the
 * downloads list. The pager and its adapter are built lazily when the first result or failure
 * reaches updateOffersFragment, which then pushes the downloads list into page 0. The shared
 * ABOOffersManager's callbacks are pointed back at this fragment whenever the manager is fetched.
 */
package net.telrerio.android.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.swrve.sdk.SwrveSDK;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.MainActivity;
import net.telrerio.android.R;
import net.telrerio.android.model.Offer;
import net.telrerio.android.model.OfferWallList;
import net.telrerio.android.net.managers.ABOOffersManager;
import net.telrerio.android.ui.base.BaseFragment;
import net.telrerio.android.ui.common.ABOLog;
import net.telrerio.android.ui.common.OfferPositionComparator;
import net.telrerio.android.ui.common.TabLayout;
import net.telrerio.android.ui.common.ViewPagerCustomDuration;
import net.telrerio.android.ui.dialogs.ABOVideoOnDemandDialog;
import net.telrerio.android.ui.fragments.targets.DownloadsFragment;
import net.telrerio.android.ui.fragments.targets.PlayAndEarnFragment;
import net.telrerio.android.ui.common.Constants;

public class TargetsFragment extends BaseFragment implements ABOOffersManager.OffersCallback,
        ABOOffersManager.OffersPowerCallback {

    private final String TAG = TargetsFragment.class.getSimpleName();

    // Tracks whether the pager has already been set up
    private boolean isViewPagerLoaded = false;

    /*
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. It is a
     * {@link android.support.v4.app.FragmentStatePagerAdapter} derivative.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link android.support.v4.view.ViewPager} that will host the section
     * contents.
     */
    private ViewPagerCustomDuration mViewPager;

    // Page 0
    private static final int DOWNLOADS_POSITION = 0;
    // Page 1
    private static final int PLAYANDEARN_POSITION = 1;
    // Page 2
    private static final int VIDEO_POSITION = 2;

    /**
     * Page count returned by the adapter; it also sets the offscreen limit, so with 3 pages the
     * other 2 stay alive.
     */
    private static final int NUMBER_OF_TARGETS = 3;

    /**
     * Cached so the adapter returns the same play-and-earn instance each time getItem is called
     * for position 1.
     */
    private PlayAndEarnFragment playAndEarnFragment;

    // List of Downloads
    private ArrayList<Offer> downloadsOffers;

    // List of Videos
    private ArrayList<Offer> videoOffers;

    // Controls if it is downloading some type of offers
    private static boolean inProgress = false;
    // Abo offers manager
    private ABOOffersManager offersManager;
    /**
     * Stage-type power offers split off in onPowerOffersSuccessCallback; none of the pages built
     * here receives this list.
     */
    private  ArrayList<Offer> peOffers;
    // Tab Layout
    private TabLayout tabLayout;

    /**
     * Public no-argument constructor, which the fragment framework uses when it re-creates the
     * fragment.
     */
    public TargetsFragment() {}

    /**
     * Inflates the {@link View} which will be displayed by this {@link Fragment}, from the app's
     * resources.
     */
    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_targets, container, false);

        // Init offers manager
        initOffersManager();

        // Get view pager; a new view's pager gets its adapter again
        mViewPager = (ViewPagerCustomDuration) view.findViewById(R.id.target_pager);
        isViewPagerLoaded = false;

        // Get tab layout
        tabLayout = (TabLayout) view.findViewById(R.id.tabs_targets);
        tabLayout.setVisibility(View.VISIBLE);

        // Init offer list
        downloadsOffers = new ArrayList<Offer>();
        videoOffers = new ArrayList<Offer>();
        // Fresh lists for each new view; the callbacks clear and fill them, so they must exist
        // before the first updateContent from onResume.
        peOffers = new ArrayList<>();

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        ABOLog.d(TAG, "Resume, updating offers");
        // Runs on every resume, including a return from another screen; while a fetch is already
        // running, the inProgress flag makes the repeated call do nothing.
        updateContent();
    }

    /**
     * Points the shared manager's callbacks at this fragment. When detached it does nothing and
     * leaves offersManager null, so requestOffers tries again later.
     */
    void initOffersManager(){
        if(getActivity() != null) {
            offersManager = ABOOffersManager.getInstance(getActivity());
            offersManager.setOffersCallback(this);
            offersManager.setPowerOffersCallback(this);
        }
    }

    @Override
    public void updateContent() {

        Runnable r = new Runnable() {
            @Override
            public void run() {
                requestOffers();
            }
        };
        // requestOffers is synchronized and run off the main thread, so checking and setting
        // inProgress happens under this instance's lock.
        new Thread(r).start();

    }

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // Nulls the support Fragment's private child-manager field, so a later
            // getChildFragmentManager call after reattaching builds a new manager instead of
            // reusing the detached one.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            // If the support library has no such field, or it cannot be written, the failure is
            // rethrown unchecked and ends the app.
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets the static flag. When clearing it, also stops the host's progress indicator, which
     * requires the host activity to be a MainActivity.
     */
    private void setInProgress(boolean progress) {
        inProgress = progress;
        if(!progress && getActivity() != null) {
            ((MainActivity) getActivity()).deactivateIndicator();
        }
    }

    /**
     * Starts the fetch chain unless one is running. The flag stays true until offers success,
     * either failure callback or a missing manager clears it, so the two-step chain counts as one
     * request.
     */
    public synchronized void requestOffers() {

        ABOLog.d(TAG, "Should we request offers? inProgress = " + inProgress);
        // Just requesting offers if one request has not been done yet
        if(!inProgress) {
            ABOLog.d(TAG, "Yes, calling getPowerOffers because inProgress was false");
            inProgress = true;
            ABOLog.d(TAG, "Changed inProgress = true");
            if(getActivity() != null) {
                ((MainActivity) getActivity()).activateIndicator();
            }
            if(offersManager == null) {
                initOffersManager();
            }
            // The manager is still unavailable, so the flag is released at once and a later resume
            // can retry.
            if(offersManager == null) {
                setInProgress(false);
                return;
            }
            offersManager.getPowerOffers(20);

        }else {
            ABOLog.d(TAG, "No, because inProgress = true");
        }

    }

    /**
     * First step of the chain. It rebuilds the video and download lists from the power offers,
     * then requests the regular offers. The flag is left set until the second step answers.
     */
    @Override
    public void onPowerOffersSuccessCallback(OfferWallList offerWallList) {
        ABOLog.d(TAG, "onPowerOffersSuccessCallback");
        // Init offer list
        videoOffers.clear();
        // Emptied so each power result replaces the previous contents of these two lists.
        downloadsOffers.clear();

        if(offerWallList != null && offerWallList.getOffers() != null) {
            ABOLog.d(TAG, "onPowerOffersSuccessCallback offerWallList size = " + offerWallList.getOffers().size());

            ArrayList<Offer> offers = offerWallList.getOffers();

            // Sorts in place by OfferPositionComparator before splitting, so each list keeps that
            // order.
            Collections.sort(offers, new OfferPositionComparator());

            // A synthetic offer with the on-demand id and a video type is appended after sorting,
            // so it ends up last in whichever list its type selects.
            Offer offer= new Offer();
            offer.setPromoted(false);
            offer.setId(Constants.ON_DEMAND_STRING);
            offer.setType("cpa:video");
            offers.add(offer);

            // Split by substring on the type: video marker first, then stage marker, and
            // everything else goes to downloads. A type containing both markers therefore goes to
            // videos.
            for(Offer power : offers) {
                if(power.getType().contains(Constants.META_TYPE_VIDEO)) {
                    videoOffers.add(power);
                } else {
                    if(power.getType().contains(Constants.META_TYPE_STAGE_OFFER))
                        peOffers.add(power);
                    else
                        downloadsOffers.add(power);
                }
            }

            ABOLog.d(TAG, "onPowerOffersSuccessCallback downloadOffers size = " + downloadsOffers.size());

        }

        // On return from the video-on-demand flow, jumps to the video tab once and clears the flag
        // so later results do not move the pager.
        if(DroidBountyApplication.isComesFromVideoOnDemand() && DroidBountyApplication.isVideoOnDemand()){
            mViewPager.setCurrentItem(getVideoTabPosition());
            DroidBountyApplication.setComesFromVideoOnDemand(false);
        }

        // Second step: regular offers, whose success handler appends them after these power
        // offers. Without a manager the chain stops here and the flag is released.
        if(offersManager == null) {
            initOffersManager();
        }
        if(offersManager != null)
        {
            offersManager.getOffers(20);
        }else {
            setInProgress(false);
        }
}

    @Override
    public void onPowerOffersFailedCallback() {
        ABOLog.d(TAG, "onPowerOffersFailedCallback");
        setInProgress(false);
        updateOffersFragment();
    }

    @Override
    public void onOffersSuccessCallback(OfferWallList offerWallList) {
        ABOLog.d(TAG, "OnOffersSuccessCallback");
        // Released first, since this is the last step of the chain.
        setInProgress(false);

        if(offerWallList != null && offerWallList.getOffers() != null && offerWallList.getOffers().size() > 0) {
            ABOLog.d(TAG, "OnOffersSuccessCallback offerWallList size = " + offerWallList.getOffers().size());
            // Appended, so the downloads page shows the sorted power offers first, then these in
            // the order received.
            downloadsOffers.addAll(offerWallList.getOffers());
        }

        ABOLog.d(TAG, "OnOffersSuccessCallback downloadOffers size = " + downloadsOffers.size());

        updateOffersFragment();

    }

    @Override
    public void onOffersFailedCallback() {
        ABOLog.d(TAG, "onOffersFailedCallback");
        setInProgress(false);
        updateOffersFragment();
    }

    /**
     * Final step of every chain outcome. It builds the pager on first use, then refreshes page 0
     * with downloadsOffers; the video page only gets its list when the adapter builds it.
     */
    private void updateOffersFragment() {

        if(!isViewPagerLoaded) {
            setupPager();
        }

        if (mSectionsPagerAdapter != null && mSectionsPagerAdapter.getCount() > 0) {
            DownloadsFragment downloadsFragment =
                    (DownloadsFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, DOWNLOADS_POSITION);
            if (downloadsOffers != null && downloadsOffers.size() > 0) {
                Log.d(TAG, "updateOffersFragment downloadsOffers size = " + downloadsOffers.size());
                downloadsFragment.setPowerOfferWallList(downloadsOffers);
                downloadsFragment.updateWallList();
            } else {
                // An empty downloads list makes the page call its fallback display method instead
                // of showing an empty wall.
                downloadsFragment.showOnlyFyberOffer();
            }
        }

    }

    public ViewPagerCustomDuration getViewPager() {
        return mViewPager;
    }

    public int getPlayAndEarnPosition() {
        return PLAYANDEARN_POSITION;
    }

    /**
     * Used by onPowerOffersSuccessCallback to jump to the video page, and by the page listener to
     * detect it.
     */
    public int getVideoTabPosition() {
        return VIDEO_POSITION;
    }

    /**
     * Sets up the view pager's pages
     */
    private void setupPager() {

        // Set first so later results skip setup. onCreateView resets it because a new view has a
        // pager with no adapter.
        isViewPagerLoaded = true;

        // The child manager makes the pages belong to this fragment; onDetach's reflection reset
        // lets a reattached fragment get a new one.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // With 3 pages, a limit of 2 keeps every page alive while any one is shown, so swiping
        // between them does not destroy pages.
        mViewPager.setOffscreenPageLimit(NUMBER_OF_TARGETS - 1);

        // Sets duration of scroll transition between pages
        mViewPager.setScrollDurationFactor(1.7);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {

                // The flag is only read here. While it is false, the dialog is posted on every
                // selection of the video tab.
                SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.shared_prefs), Context.MODE_PRIVATE);
                final boolean hasShownVideo = sp.getBoolean(Constants.PREF_HAS_SHOWN_VIDEO_ON_DEMAND, false);

                if(position == getVideoTabPosition()) {
                    Map<String, String> payload = new HashMap<>();
                    payload.put(Constants.SWRVE_KEY_PLACEMENT, Constants.SWRVE_VALUE_VIDEO_ON_DEMAND);
                    // Logged on each selection of the video tab, whether or not the dialog
                    // follows.
                    SwrveSDK.event("VideoDisplayShown", payload);

                    if(!hasShownVideo) {
                        // The Handler binds to the calling thread's looper, which is the main
                        // thread for page callbacks, so the dialog is shown there after 800 ms.
                        Handler handler = new Handler();

                        Runnable runnable = new Runnable() {
                            public void run() {
                                // Nothing is shown once the user has left the screen.
                                if (getActivity() == null) {
                                    return;
                                }
                                // The pager's on-screen top, location[1], is passed to the dialog
                                // factory.
                                int[] location = new int[2];
                                mViewPager.getLocationOnScreen(location);
                                ((MainActivity)getActivity()).showDialog(ABOVideoOnDemandDialog.newInstance(getActivity(),location[1]));
                            }
                        };
                        handler.postDelayed(runnable, 800);
                    }

                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

        // Tabs take their titles from getPageTitle and follow page changes.
        tabLayout.setupWithViewPager(mViewPager);

        tabLayout.setSmoothScrollingEnabled(true);

        // Drags the pager along with touches on the tab strip, and on release snaps to the next or
        // previous page. It returns false when there is at most one tab or no pager child at the
        // selected index.
        tabLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {

                //if the scrollbar is only one tab, no need to scroll
                if (tabLayout.getTabCount() > 1) {
                    //horizontal scroll offset of the touched view
                    int scrollX = v.getScrollX();
                    //index of the selected tab
                    int index = tabLayout.getSelectedTabPosition();
                    //pager page of the selected tab
                    View activeTab = mViewPager.getChildAt(index);
                    if (activeTab == null) {
                        return false;
                    }
                    int activeTabLeft = 0;

                    if(index!=0) {
                        // Half the child's left edge is added to the strip's scroll; e.g. index 1,
                        // child left 1080, scrollX 30 gives 540 and a pager scrollX of 570. Index
                        // 0 adds nothing.
                        activeTabLeft = activeTab.getLeft()/2;
                    }

                    int tabRight = scrollX + activeTabLeft;

                    int newTab;

                    // Moves the pager's content on every touch event, not only on release.
                    mViewPager.setScrollX(tabRight);


                    //once touch is released scroll to the nearest tab
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                        //scrolled past the left of the current tab: go to the next tab
                        if (tabLayout.currentTabLeft() <= scrollX) {
                            // Next page when one exists. For example, index 2 of 3 tabs gives
                            // newTab 3, which is not below 3, so the pager stays at 2.
                            newTab = index + 1;
                            if (newTab < tabLayout.getTabCount()) {
                                mViewPager.setCurrentItem(newTab, true);
                                tabLayout.selectTab(tabLayout.getTabAt(newTab));
                            } else {
                                mViewPager.setCurrentItem(index, true);
                                tabLayout.selectTab(tabLayout.getTabAt(index));
                            }
                        }
                        //otherwise go back to the previous tab
                        else if (tabLayout.currentTabLeft() > scrollX) {
                            // For example, index 1 gives newTab 0, which fails newTab > 0, so the
                            // else branch snaps the pager and the tab strip back to the start.
                            newTab = index - 1;
                            if (newTab > 0) {
                                mViewPager.setCurrentItem(newTab, true);
                                tabLayout.selectTab(tabLayout.getTabAt(newTab));
                            } else {
                                mViewPager.setCurrentItem(0, true);
                                tabLayout.selectTab(tabLayout.getTabAt(0));
                                mViewPager.scrollTo(0, 0);
                                tabLayout.scrollTo(0, 0);
                            }
                        } else if (scrollX == 0) {
                            newTab = 0;
                            mViewPager.setCurrentItem(newTab, true);
                            tabLayout.selectTab(tabLayout.getTabAt(newTab));
                        }

                        // Scrolls the tab strip to the tab at index, the one selected before this
                        // release.
                        tabLayout.scrollTo(tabLayout.calculateScrollXForTab(index,0), 0);

                        // Consuming the release keeps the tab strip from also handling it. All
                        // other events return false and pass through.
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Builds the three pages on demand from the list fields. FragmentStatePagerAdapter may destroy
     * pages and call getItem again, and each rebuilt page reads the lists as they are then.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        /**
         * Positions 0 and 2 get new DownloadsFragment instances holding the current download or
         * video list, while position 1 reuses the cached play-and-earn page.
         */
        @Override
        public Fragment getItem(final int position) {

            BaseFragment fragment = null;

            switch (position) {
                case DOWNLOADS_POSITION:
                    fragment = new DownloadsFragment();
                    ((DownloadsFragment) fragment).setPowerOfferWallList(downloadsOffers);
                    ((DownloadsFragment) fragment).updateWallList();
                    break;

                case PLAYANDEARN_POSITION:
                    if(playAndEarnFragment == null) {
                        playAndEarnFragment = new PlayAndEarnFragment();
                    }
                    // Reset on every build, so the reused instance always shows its full view here
                    // rather than the banner alone.
                    playAndEarnFragment.showBannerOnly(false);
                    fragment = playAndEarnFragment;

                    break;

                case VIDEO_POSITION:
                    fragment = new DownloadsFragment();
                    ((DownloadsFragment) fragment).setPowerOfferWallList(videoOffers);
                    ((DownloadsFragment) fragment).updateWallList();
                    break;

                default:
                    fragment = new DownloadsFragment();

                    break;
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            // Positions outside 0 to 2 get an empty title.
            String string = "";

            switch (position) {
                case DOWNLOADS_POSITION:
                    string = getString(R.string.targets_title_offers);
                    break;
                case PLAYANDEARN_POSITION:
                    string = getString(R.string.targets_title_playandearn);
                    break;
                case VIDEO_POSITION:
                    string = getString(R.string.targets_title_videos);
                    break;
                default:
                    break;
            }

            return string;
        }

        @Override
        public int getCount() {
            // Fixed at 3 whether or not any offers have loaded, so the count check in
            // updateOffersFragment passes once the adapter exists.
            return NUMBER_OF_TARGETS;
        }
    }
}

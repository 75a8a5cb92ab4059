/*
 * Shows the app user's gift cards in a list, or an empty-state layout when there are none. Each
 * onResume asks the shared card manager for the cards and opens a progress dialog. The manager
 * reports back through the two callback methods, and both close that dialog. On success the cards
 * are sorted newest reservation first and handed to the adapter, which also receives this
 * fragment. onPause closes the dialog and drops it, so the next resume opens a fresh one.
 */
package net.telrerio.android.ui.fragments.account;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.R;
import net.telrerio.android.adapter.MyRewardsAdapter;
import net.telrerio.android.model.GiftCard;
import net.telrerio.android.model.MyCardsList;
import net.telrerio.android.net.managers.ABOCardManager;
import net.telrerio.android.ui.base.ABOBaseActivity;
import net.telrerio.android.ui.base.BaseFragment;
import net.telrerio.android.ui.common.ABOFontText;
import net.telrerio.android.ui.common.ABOLog;
import net.telrerio.android.ui.common.NpaLinearLayoutManager;
import net.telrerio.android.ui.common.TabLayout;
import net.telrerio.android.ui.dialogs.MyProgressDialog;

public class MyRewardsFragment extends BaseFragment implements ABOCardManager.GetMyCardCallback {

    final String TAG = "MyRewardsFragment";
    MyRewardsAdapter myRewardsAdapter;

    private View rootView;
    private MyProgressDialog mProgressDialog;

    private LinearLayout noRewardsLayout;

    private ABOCardManager cardManager;

    /**
     * Optional tab strip set through setTabLayout; when it is null, showTabNumber only changes the
     * pager page.
     */
    private TabLayout currentTabLayout;
    private RecyclerView myRewardsListView;
    /**
     * The parent passed to onCreateView, kept so that showTabNumber can drive it as a ViewPager.
     */
    private View container;

    public void setTabLayout(TabLayout tabLayout) {
        currentTabLayout = tabLayout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.container = container;

        rootView = inflater.inflate(R.layout.fragment_myrewards, container, false);

        myRewardsListView = (RecyclerView) rootView.findViewById(R.id.myRewardsListView);
        noRewardsLayout = (LinearLayout) rootView.findViewById(R.id.no_rewards);

        TextView no_rewards_text = (TextView) rootView.findViewById(R.id.no_rewards_text);
        ABOFontText.setRobotoMedium(no_rewards_text, getActivity());

        //Gift Card Manager
        cardManager = ABOCardManager.getInstance(getActivity());
        // Registering this fragment with the shared manager routes the results of getMyGiftCard to
        // the two callback methods below.
        cardManager.setMyCardCallback(this);

        return rootView;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter starts empty; cards arrive later through setMyRewards in
        // onMyGetCardSuccessCallback.
        ArrayList<GiftCard> items = new ArrayList<>();
        myRewardsAdapter = new MyRewardsAdapter(getActivity(), items, this);

        myRewardsListView.setAdapter(myRewardsAdapter);
        myRewardsListView.setLayoutManager(new NpaLinearLayoutManager(getActivity()));

    }

    public void requestMyGiftCards() {

        // No request is made when there is no app user, or before onCreateView has obtained the
        // manager.
        if (DroidBountyApplication.getAppUser() == null || cardManager == null)
            return;

        // Opens a dialog only if none is showing and the fragment is attached, so repeated resumes
        // do not stack dialogs.
        if ((mProgressDialog == null || !mProgressDialog.isShowing()) && (getActivity() != null)) {
            mProgressDialog = MyProgressDialog.show(getActivity(), "", "");
        }
        cardManager.getMyGiftCard();
    }

    @Override
    public void onMyGetCardSuccessCallback(MyCardsList myCardsList) {

        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();

        // A null or empty result only shows the empty-state layout and leaves the adapter's
        // current items untouched.
        if(myCardsList != null && myCardsList.size() > 0) {
            noRewardsLayout.setVisibility(View.INVISIBLE);
            // Newest reservation first
            Collections.sort(myCardsList, new Comparator<GiftCard>() {
                @Override
                public int compare(GiftCard o1, GiftCard o2) {
                    // Reservation times are parsed with a literal 'Z' in the device's default time
                    // zone and locale; both sides are parsed the same way, so their relative order
                    // holds.
                    String s1 = o1.getReservedAt();
                    String s2 = o2.getReservedAt();

                    Date d1 = null;
                    Date d2 = null;
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                        d1 = sdf.parse(s1);
                        d2 = sdf.parse(s2);
                        // The operands are reversed: when o2 is later, d2.compareTo(d1) is
                        // positive, so o2 sorts ahead of o1.
                        return d2.compareTo(d1);
                    } catch (ParseException e) {
                        ABOLog.d(TAG, "ParseException" + e.getLocalizedMessage());
                        // If either string fails to parse, the pair is treated as equal.
                        return 0;
                    }
                }
            });
            myRewardsAdapter.setMyRewards(myCardsList);
            myRewardsAdapter.notifyDataSetChanged();

        } else {
            noRewardsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires the parent container to be a ViewPager; it moves to page pos and, when a tab layout
     * was set, selects the tab at the same index.
     */
    private void showTabNumber(int pos) {
        ((ViewPager) container).setCurrentItem(pos);
        if (currentTabLayout != null)
            currentTabLayout.selectTab(currentTabLayout.getTabAt(pos));
    }

    @Override
    public void onMyGetCardFailedCallback() {

        ABOLog.d(TAG, "onMyGetCardFailedCallback()");
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cards are reloaded every time the fragment resumes.
        requestMyGiftCards();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();

        // Cleared so that requestMyGiftCards builds a new dialog on the next resume.
        mProgressDialog = null;
    }

    public void scrollUp() {
        if (myRewardsListView != null) {
            // Posting defers the scroll until queued view work has run, so it applies after any
            // pending layout.
            myRewardsListView.post(new Runnable() {
                @Override
                public void run() {
                    myRewardsListView.scrollToPosition(0);
                }
            });
        }
    }

    /**
     * Requires the host activity to be an ABOBaseActivity.
     */
    public void showFAQRejectedCard() {
        ((ABOBaseActivity)getActivity()).showFAQGiftcardRejected();
    }
}

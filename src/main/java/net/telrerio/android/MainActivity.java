package net.telrerio.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.swrve.sdk.SwrveSDK;

import java.util.ArrayList;
import java.util.List;

import net.telrerio.android.model.AppUserData;
import net.telrerio.android.net.managers.ABOUserManager;
import net.telrerio.android.ui.base.ABOBaseActivity;
import net.telrerio.android.ui.common.TabLayout;
import net.telrerio.android.ui.common.ViewPagerCustomDuration;
import net.telrerio.android.ui.fragments.RewardsFragment;
import net.telrerio.android.ui.fragments.bonuses.BonusesFragment;
import net.telrerio.android.ui.fragments.account.InviteFragment;
import net.telrerio.android.ui.fragments.account.MyRewardsFragment;

/**
 * The main screen, opened by SplashActivity once the user is signed in: the toolbar with the
 * user's credits, and the app's sections in a pager under the tab strip.
 */
public class MainActivity extends ABOBaseActivity
        implements ABOUserManager.UserCallback, ABOUserManager.PutUserCallback {

    private ABOUserManager userManager;
    private TextView creditsView;
    private ViewPagerCustomDuration viewPager;
    private TabLayout tabLayout;
    private final List<Fragment> sections = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private BonusesFragment bonusesFragment;
    private RewardsFragment rewardsFragment;
    private InviteFragment inviteFragment;
    private MyRewardsFragment myRewardsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        creditsView = findViewById(R.id.toolbar_credits);

        userManager = ABOUserManager.getInstance(this);
        userManager.setPutUserCallback(this);
        updateCredits();
        setupSections();
    }

    private void setupSections() {
        bonusesFragment = new BonusesFragment();
        rewardsFragment = new RewardsFragment();
        inviteFragment = new InviteFragment();
        myRewardsFragment = new MyRewardsFragment();
        addSection(bonusesFragment, R.string.bonuses);
        addSection(rewardsFragment, R.string.rewards);
        addSection(inviteFragment, R.string.invite);
        addSection(myRewardsFragment, R.string.my_rewards);

        viewPager = findViewById(R.id.pager);
        viewPager.setOffscreenPageLimit(sections.size());
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return sections.get(position);
            }

            @Override
            public int getCount() {
                return sections.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }
        });
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        myRewardsFragment.setTabLayout(tabLayout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if (sections.get(tab.getPosition()) == myRewardsFragment) {
                    myRewardsFragment.scrollUp();
                } else if (sections.get(tab.getPosition()) == inviteFragment) {
                    inviteFragment.scrollUp();
                }
            }
        });
    }

    private void addSection(Fragment fragment, int title) {
        sections.add(fragment);
        titles.add(getString(title));
    }

    /**
     * Shows the credits of the user that the app holds now.
     */
    public void updateCredits() {
        if (DroidBountyApplication.getAppUser() != null) {
            creditsView.setText(String.valueOf(DroidBountyApplication.getAppUser().getCredits()));
        }
    }

    /**
     * Fetches the user again and shows the credits it has now.
     */
    public void updateUserData() {
        userManager.getUser(this);
    }

    @Override
    public void onUserSuccessCallback(AppUserData appUserData) {
        updateCredits();
        inviteFragment.updateInviteList();
    }

    @Override
    public void onUserFailedCallback(VolleyError error) {
    }

    public void showMyRewardsFragment() {
        tabLayout.selectTab(tabLayout.getTabAt(sections.indexOf(myRewardsFragment)));
    }

    public void showInviteFragment() {
        tabLayout.selectTab(tabLayout.getTabAt(sections.indexOf(inviteFragment)));
    }

    /**
     * A Facebook login started here links the account of the stored user.
     */
    @Override
    public void putUser(boolean facebookUpdate) {
        userManager.putUser(mFbId, mFbAccessToken, getScreenSize());
    }

    @Override
    public void postUser() {
        userManager.setUserCallback(this);
        userManager.postUser(mFbId, mFbAccessToken, getScreenSize(), SwrveSDK.getUserId());
    }

    @Override
    public void onPutUserSuccessCallback(AppUserData appUserData) {
        DroidBountyApplication.setAppUser(appUserData.getUser());
        SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.shared_prefs), Context.MODE_PRIVATE).edit();
        editor.putString(getString(R.string.user_auth_token_key), appUserData.getUser().getAuthToken());
        editor.apply();
        deactivateIndicator();
        updateCredits();
        fbLoginSuccess();
    }

    @Override
    public void onPutUserFailedCallback(VolleyError error) {
        deactivateIndicator();
        rewardsFragment.fbLoginFailed(true);
    }

    public void fbLoginSuccess() {
        rewardsFragment.fbLoginSuccess();
    }

    public void fbLoginCancel() {
        rewardsFragment.fbLoginFailed(false);
    }

    private String getScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y + "x" + size.x;
    }
}

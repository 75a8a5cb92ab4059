package net.telrerio.android;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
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
import net.telrerio.android.model.GiftBox;
import net.telrerio.android.model.Offer;
import net.telrerio.android.model.StatusStage;
import net.telrerio.android.net.managers.ABOUserManager;
import net.telrerio.android.ui.WebViewActivity;
import net.telrerio.android.ui.base.ABOBaseActivity;
import net.telrerio.android.ui.common.Constants;
import net.telrerio.android.ui.common.StrikeUtils;
import net.telrerio.android.ui.common.TabLayout;
import net.telrerio.android.ui.common.ViewPagerCustomDuration;
import net.telrerio.android.ui.fragments.RewardsFragment;
import net.telrerio.android.ui.fragments.TargetsFragment;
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
    private TargetsFragment targetsFragment;
    private BonusesFragment bonusesFragment;
    private Toolbar toolbar;
    private TextView countdownView;
    private CountDownTimer countdownTimer;
    private RewardsFragment rewardsFragment;
    private InviteFragment inviteFragment;
    private MyRewardsFragment myRewardsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        creditsView = findViewById(R.id.toolbar_credits);
        countdownView = findViewById(R.id.toolbar_countdown);

        userManager = ABOUserManager.getInstance(this);
        userManager.setPutUserCallback(this);
        updateCredits();
        setupSections();
        setupCountdownToolbar();
    }

    private void setupSections() {
        targetsFragment = new TargetsFragment();
        bonusesFragment = new BonusesFragment();
        rewardsFragment = new RewardsFragment();
        inviteFragment = new InviteFragment();
        myRewardsFragment = new MyRewardsFragment();
        addSection(targetsFragment, R.string.targets);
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

    public int getCountdownStatus() {
        return DroidBountyApplication.getCountdownStatus();
    }

    /**
     * Shows the countdown of the gift box's boost in the toolbar: blue while it runs, red in its
     * last SECONDS_HURRY_RED seconds, and nothing once it is over.
     */
    public void setupCountdownToolbar() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        GiftBox giftBox = DroidBountyApplication.getCurrentGiftBox();
        int seconds = giftBox == null ? 0 : giftBox.getBoost_countdown();
        showCountdown(seconds);
        if (seconds > 0) {
            countdownTimer = new CountDownTimer(seconds * 1000L, 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    showCountdown((int) (millisUntilFinished / 1000L));
                }

                @Override
                public void onFinish() {
                    showCountdown(0);
                    getOffers();
                }
            }.start();
        }
    }

    private void showCountdown(int seconds) {
        int status = seconds <= 0 ? Constants.COUNTDOWN_EXPIRED
                : seconds <= Constants.SECONDS_HURRY_RED ? Constants.COUNTDOWN_HURRY_RED : Constants.COUNTDOWN_BLUE;
        DroidBountyApplication.setCountdownStatus(status);
        int color = status == Constants.COUNTDOWN_BLUE ? R.color.countdown_blue_toolbar_color
                : status == Constants.COUNTDOWN_HURRY_RED ? R.color.hurry_toolbar_color : R.color.color_primary;
        toolbar.setBackgroundColor(ContextCompat.getColor(this, color));
        countdownView.setVisibility(status == Constants.COUNTDOWN_EXPIRED ? View.GONE : View.VISIBLE);
        countdownView.setText(StrikeUtils.formatMilisecodsToTime(seconds, true));
    }

    /** Loads the offers of the Targets section again. */
    public void getOffers() {
        targetsFragment.updateContent();
    }

    public void showDialog(DialogFragment dialog) {
        dialog.show(getSupportFragmentManager(), dialog.getClass().getSimpleName());
    }

    /** Opens a help article. */
    public void showFAQ(String url) {
        startActivity(new Intent(this, WebViewActivity.class).putExtra("url", url));
    }

    /** Whether the user allowed this app usage access, which Play & Earn needs. */
    public boolean hasPermission() {
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        return appOps != null && appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /** Launches the game of the stage. */
    public void startApp(StatusStage stage) {
        Intent launch = getPackageManager().getLaunchIntentForPackage(stage.getBundleId());
        if (launch != null) {
            startActivity(launch);
        }
    }

    /** Opens the store page of the offer's game, to install it. */
    public void openGooglePlay(Offer offer) {
        getSharedPreferences(getString(R.string.shared_prefs), Context.MODE_PRIVATE).edit()
                .putBoolean("prefEarnFirstInstall", true).apply();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + offer.getBundleId())));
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

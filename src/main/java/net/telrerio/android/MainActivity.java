/*
 * Builds the main screen: a toolbar showing the user's credits and the gift box's boost countdown,
 * and five sections in a pager tied to a tab strip. On creation it draws the credits, builds the
 * sections, starts the countdown, then shows any uncollected offer, opens the gift box and follows
 * a deep link, in that order. Credit refreshes go through ABOUserManager.getUser, and its callback
 * redraws the credits and the invite list. Collecting an offer requests a video, and the video
 * callbacks then chain a video dialog, a credits dialog and the next uncollected offer until the
 * shared list is empty. The countdown status is written into DroidBountyApplication on every tick
 * so that other code reads the current value, and pushed sections and missions reach onResume
 * through shared preferences.
 */
package net.telrerio.android;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.swrve.sdk.SwrveSDK;

import java.util.ArrayList;

import videoads.RewardedVideoNetwork;
import java.util.List;

import net.telrerio.android.job.BgSyncJob;
import net.telrerio.android.model.AppUserData;
import net.telrerio.android.model.ConditionalBonus;
import net.telrerio.android.model.GiftBox;
import net.telrerio.android.model.GiftBoxReward;
import net.telrerio.android.model.Offer;
import net.telrerio.android.model.RewardedVideo;
import net.telrerio.android.model.StatusStage;
import net.telrerio.android.net.managers.ABOConditionalBonusManager;
import net.telrerio.android.net.managers.ABOGiftBoxManager;
import net.telrerio.android.net.managers.ABORewardedVideoManager;
import net.telrerio.android.net.managers.ABOUserManager;
import net.telrerio.android.ui.WebViewActivity;
import net.telrerio.android.ui.base.ABOBaseActivity;
import net.telrerio.android.ui.common.AlarmReceiver;
import net.telrerio.android.ui.common.AlarmUtils;
import net.telrerio.android.ui.common.Constants;
import net.telrerio.android.ui.common.StrikeUtils;
import net.telrerio.android.ui.dialogs.ABOCollectConditionalBonusDialog;
import net.telrerio.android.ui.dialogs.ABOCollectDialog;
import net.telrerio.android.ui.dialogs.ABOConditionalBonusDialog;
import net.telrerio.android.ui.dialogs.ABODailyGiftDialog;
import net.telrerio.android.ui.dialogs.ABODailyGiftSuccessDialog;
import net.telrerio.android.ui.dialogs.ABOHurryLuckyRewardDialog;
import net.telrerio.android.ui.dialogs.ABOPlayAndEarnAllSetDialog;
import net.telrerio.android.ui.dialogs.ABOStreakDialog;
import net.telrerio.android.ui.dialogs.ABOVideoDialog;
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
        implements ABOUserManager.UserCallback, ABOUserManager.PutUserCallback, ABORewardedVideoManager.VideoCallback {

    /** The request code of the usage-access settings screen. */
    private static final int USAGE_ACCESS_REQUEST = 7;
    private ABOUserManager userManager;
    private TextView creditsView;
    private ViewPagerCustomDuration viewPager;
    private TabLayout tabLayout;
    /**
     * sections and titles run in parallel: index i of each is tab and pager position i, and
     * addSection is the only place that adds to them, so they stay the same length.
     */
    private final List<Fragment> sections = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private TargetsFragment targetsFragment;
    private BonusesFragment bonusesFragment;
    private Toolbar toolbar;
    private TextView countdownView;
    /**
     * At most one timer runs: setupCountdownToolbar cancels this one before it starts another, so
     * two timers never write the status at once.
     */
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
        ABORewardedVideoManager.getInstance(this).setVideoCallback(this);
        // The order matters. The credits view is already bound; setupSections must come before any
        // call that uses tabLayout or the section fields; and setupCountdownToolbar computes the
        // status that showUncollectedOffer reads to decide whether the offer is a lucky reward.
        updateCredits();
        setupSections();
        setupCountdownToolbar();
        showUncollectedOffer();
        if (getIntent().getBooleanExtra(Constants.ARG_COMES_FROM_SETTINGS, false)) {
            onUsageAccessSettingsReturned();
        }
        openGiftBox();
        openDeepLink(getIntent().getData());
    }

    private void setupSections() {
        // The order of these calls sets the tab order and each section's position in the pager tag
        // that addSection looks up.
        targetsFragment = addSection(new TargetsFragment(), R.string.targets);
        bonusesFragment = addSection(new BonusesFragment(), R.string.bonuses);
        rewardsFragment = addSection(new RewardsFragment(), R.string.rewards);
        inviteFragment = addSection(new InviteFragment(), R.string.invite);
        myRewardsFragment = addSection(new MyRewardsFragment(), R.string.my_rewards);

        viewPager = findViewById(R.id.pager);
        // A limit equal to the section count, five here, keeps every page alive when it is off
        // screen instead of only the neighbours of the current one, so the fragments held in the
        // fields keep their pages.
        viewPager.setOffscreenPageLimit(sections.size());
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls getItem only when its fragment manager has no
                // fragment under this position's tag, which is why addSection reuses the kept
                // fragment under that same tag.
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
                // Compares fragment identity, so only My Rewards and Invite react to a reselected
                // tab; the other sections ignore it.
                if (sections.get(tab.getPosition()) == myRewardsFragment) {
                    myRewardsFragment.scrollUp();
                } else if (sections.get(tab.getPosition()) == inviteFragment) {
                    inviteFragment.scrollUp();
                }
            }
        });
    }

    /** The section's fragment: after a recreation the pager's own, which the fragment manager kept. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T addSection(T fragment, int title) {
        // Uses the tag that FragmentPagerAdapter gives its fragments, where the position is the
        // list size before adding; for example, the third call sees size 2 and asks for ":2", the
        // rewards page. Without this, after recreation the field would hold a new, unattached
        // fragment while the pager showed the restored one.
        Fragment kept = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + sections.size());
        T section = kept != null ? (T) kept : fragment;
        sections.add(section);
        titles.add(getString(title));
        return section;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_faq) {
            showFAQ();
            return true;
        } else if (item.getItemId() == R.id.action_contact) {
            showContactUs();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the credits of the user that the app holds now.
     */
    public void updateCredits() {
        // Before a user is loaded, the credits view keeps whatever text it already had.
        if (DroidBountyApplication.getAppUser() != null) {
            creditsView.setText(String.valueOf(DroidBountyApplication.getAppUser().getCredits()));
        }
    }

    /**
     * Fetches the user again and shows the credits it has now.
     */
    public void updateUserData() {
        // The result comes back through onUserSuccessCallback or onUserFailedCallback because this
        // activity is passed as the callback; a failure leaves the shown credits unchanged.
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

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation, so a push that arrived while the app was in
        // the background is handled when the user returns.
        openPushedSection();
        signUpForPushedMission();
    }

    /** A deep link forwarded by SplashActivity opens the section it names. */
    private void openDeepLink(Uri link) {
        if (link == null) {
            return;
        }
        String name = link.getHost() != null ? link.getHost() : link.getLastPathSegment();
        if (Constants.DEEP_LINK_INVITE_FRIEND.equals(name)) {
            showInviteFragment();
        } else if (Constants.DEEP_LINK_PLAY_EARN.equals(name)) {
            showTargetsPage(targetsFragment.getPlayAndEarnPosition());
        } else if (Constants.DEEPLINK_ACTION_INSTALLAD.equals(name)) {
            // Install-ad links open the first page of the Targets section.
            showTargetsPage(0);
        }
    }

    /** Opens a page of the Targets section, once its pages are there. */
    private void showTargetsPage(final int page) {
        // The tab is selected first, so the Targets section shows even when the page switch has to
        // wait.
        tabLayout.selectTab(tabLayout.getTabAt(sections.indexOf(targetsFragment)));
        ViewPager pager = targetsFragment.getViewPager();
        // The Targets pager does not exist until that fragment builds its view, so the call
        // re-posts itself to the main thread's queue and tries again on a later pass.
        if (pager == null) {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    showTargetsPage(page);
                }
            });
        } else if (pager.getAdapter() != null) {
            pager.setCurrentItem(page);
        } else {
            // The pager exists but has no adapter yet, so the page is set when the first adapter
            // arrives; the listener removes itself so that later adapter changes do not jump back
            // to this page.
            pager.addOnAdapterChangeListener(new ViewPager.OnAdapterChangeListener() {
                @Override
                public void onAdapterChanged(ViewPager targetsPager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
                    targetsPager.removeOnAdapterChangeListener(this);
                    targetsPager.setCurrentItem(page);
                }
            });
        }
    }

    /** A push that named a section ("tab") opens it once. */
    private void openPushedSection() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_prefs), Context.MODE_PRIVATE);
        // The default PREF_NO_BONUS matches neither branch, so with no pushed value nothing is
        // selected.
        String tab = prefs.getString(Constants.PREF_PUSH_BONUS_VALUE, Constants.PREF_NO_BONUS);
        if (Constants.PUSH_VALUE_BONUS.equals(tab)) {
            tabLayout.selectTab(tabLayout.getTabAt(sections.indexOf(bonusesFragment)));
        } else if (Constants.PUSH_VALUE_PLAY_EARN.equals(tab)) {
            showTargetsPage(targetsFragment.getPlayAndEarnPosition());
        }
        // The value is removed after reading, so a pushed section opens once rather than on every
        // resume.
        prefs.edit().remove(Constants.PREF_PUSH_BONUS_VALUE).apply();
    }

    /**
     * A push that named a special mission ("bonus_code") signs the user up for it; the mission's
     * dialog then offers it, and its collect shows what the mission brings.
     */
    private void signUpForPushedMission() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_prefs), Context.MODE_PRIVATE);
        // With the default PREF_NO_MISSION_ID stored or no value at all, there is no pending
        // mission and no request is sent.
        if (Constants.PREF_NO_MISSION_ID.equals(prefs.getString(Constants.PREF_SPECIAL_MISSION_ID, Constants.PREF_NO_MISSION_ID))) {
            return;
        }
        ABOConditionalBonusManager.getInstance(this).putConditionalBonus(new ABOConditionalBonusManager.PutConditionalBonusCallback() {
            @Override
            public void onPutConditionalBonusCallback(ConditionalBonus conditionalBonus) {
                // Without messages there is nothing to add or offer, and addMessages would throw
                // on a null list.
                if (conditionalBonus.getMessages() == null) {
                    return;
                }
                DroidBountyApplication.addMessages(conditionalBonus.getMessages());
                bonusesFragment.updateContent();
                showDialog(ABOConditionalBonusDialog.newInstance(conditionalBonus, new ABOConditionalBonusDialog.ConditionalBonusCallback() {
                    @Override
                    public void onCollectClickListener() {
                        final ABOCollectConditionalBonusDialog collect = ABOCollectConditionalBonusDialog.newInstance(null,
                                new ABOCollectConditionalBonusDialog.CollectConditionalBonusCallback() {
                                    @Override
                                    public void onCollectClickListener() {
                                        // Finds the dialog by the tag that showDialog gave it, its
                                        // simple class name, because the collect dialog instance
                                        // is not at hand inside its own callback.
                                        DialogFragment shown = (DialogFragment) getSupportFragmentManager()
                                                .findFragmentByTag(ABOCollectConditionalBonusDialog.class.getSimpleName());
                                        shown.dismiss();
                                        updateUserData();
                                    }
                                });
                        showDialog(collect);
                    }
                }));
            }

            @Override
            public void onPutConditionalBonusFailed(VolleyError error) {
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Only a gift notification reopens the gift box; setIntent above keeps getIntent returning
        // this newer intent for later reads.
        if (intent.getBooleanExtra(Constants.NOTIFICATION_GIFT_AVAILABLE, false)) {
            openGiftBox();
        }
    }

    /**
     * Fetches today's gift box: a redeemable one opens the daily gift, otherwise the streak with
     * the countdown to the next box, whose notification is then scheduled.
     */
    private void openGiftBox() {
        ABOGiftBoxManager.getInstance(this).getGiftBox(new ABOGiftBoxManager.GetGiftBoxCallback() {
            @Override
            public void onGetGiftBoxSuccessCallback(GiftBox giftBox) {
                // Rebuilds the toolbar countdown from the gift box that DroidBountyApplication
                // holds once this fetch has returned.
                setupCountdownToolbar();
                if (giftBox.isRedeemable()) {
                    showDialog(ABODailyGiftDialog.newInstance(new ABODailyGiftDialog.GiftClickListener() {
                        @Override
                        public void onGiftClickListener() {
                            redeemGift();
                        }
                    }));
                } else {
                    // Schedules a gift notification for when the box's countdown runs out, then
                    // shows the streak dialog.
                    AlarmUtils.startAlarm(MainActivity.this, giftBox.getCountdown(), AlarmReceiver.NOTIFICATION_TYPE_GIFT);
                    showDialog(ABOStreakDialog.newInstance());
                }
            }

            @Override
            public void onGetGiftBoxFailedCallback(VolleyError error) {
            }
        });
    }

    private void redeemGift() {
        ABOGiftBoxManager.getInstance(this).postRedeemGift(new ABOGiftBoxManager.RedeemGiftBoxCallback() {
            @Override
            public void onRedeemGiftBoxSuccessCallback(GiftBoxReward giftBoxReward) {
                updateUserData();
                // The dismiss listener is set on the class before the dialog is shown; dismissing
                // it fetches the gift box again, so the next dialog follows the box's new state.
                ABODailyGiftSuccessDialog.setDismissListener(new ABODailyGiftSuccessDialog.DismissListener() {
                    @Override
                    public void onDismissListener() {
                        openGiftBox();
                    }
                });
                showDialog(ABODailyGiftSuccessDialog.newInstance(giftBoxReward));
            }

            @Override
            public void onRedeemGiftBoxFailedCallback(VolleyError error) {
            }
        });
    }

    /**
     * Shows the first offer the user completed and has not collected yet; collecting it offers a
     * video on the collection screen, and then the next offer.
     */
    private void showUncollectedOffer() {
        ArrayList<Offer> uncollected = DroidBountyApplication.getUncollectedOffers();
        if (uncollected == null || uncollected.isEmpty()) {
            return;
        }
        // Removes the offer from the shared list itself, so each call shows the next offer and an
        // empty list ends the chain.
        final Offer offer = uncollected.remove(0);
        // Decided when the dialog opens: a running countdown, blue or red, makes this a lucky
        // reward.
        final boolean luckyReward = getCountdownStatus() != Constants.COUNTDOWN_EXPIRED;
        showDialog(ABOCollectDialog.newInstance(offer, false, 0, luckyReward, new ABOCollectDialog.CollectDialogCallback() {
            @Override
            public void onCollectClickListener() {
                SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_prefs), Context.MODE_PRIVATE);
                // Adds one to the stored count of collected offers, which starts from 0 when
                // nothing is stored.
                prefs.edit().putInt(Constants.PREF_COMPLETED_OFFERS, prefs.getInt(Constants.PREF_COMPLETED_OFFERS, 0) + 1).apply();
                updateUserData();
                // The hurry dialog needs both a lucky reward when the dialog opened and a red
                // countdown at the moment of the click; a countdown that ran out in between shows
                // nothing.
                if (luckyReward && getCountdownStatus() == Constants.COUNTDOWN_HURRY_RED) {
                    showDialog(ABOHurryLuckyRewardDialog.newInstance(new ABOHurryLuckyRewardDialog.ShamrockClickListener() {
                        @Override
                        public void onShamrockClickListener() {
                            tabLayout.selectTab(tabLayout.getTabAt(sections.indexOf(targetsFragment)));
                        }
                    }));
                }
                // The result arrives at onVideoRequestedSuccess or onVideoRequestedFailed, and
                // each opens the video dialog.
                ABORewardedVideoManager.getInstance(MainActivity.this).postRequestVideo();
            }
        }));
    }

    @Override
    public void onVideoRequestedSuccess(RewardedVideo reward) {
        showVideoDialog(reward);
    }

    @Override
    public void onVideoRequestedFailed(VolleyError error) {
        // A null video still opens the dialog; watching then sends the request again instead of
        // playing.
        showVideoDialog(null);
    }

    /** Offers the video of the collection screen: watch it, or maybe later; without one, try again. */
    private void showVideoDialog(final RewardedVideo reward) {
        showDialog(ABOVideoDialog.newInstance(reward, new ABOVideoDialog.VideoDialogCallback() {
            @Override
            public void onWatchVideoListener() {
                if (reward == null) {
                    ABORewardedVideoManager.getInstance(MainActivity.this).postRequestVideo();
                } else {
                    playVideo(reward);
                }
            }

            @Override
            public void onMaybeAnotherTimeListener() {
                // Declining the video moves on to the next uncollected offer.
                showUncollectedOffer();
            }
        }));
    }

    @Override
    public void onVideoOnDemandRequestedSuccess(RewardedVideo reward) {
        deactivateIndicator();
        playVideo(reward);
    }

    @Override
    public void onVideoOnDemandRequestedFailed(VolleyError error) {
        deactivateIndicator();
        DroidBountyApplication.setComesFromVideoOnDemand(false);
    }

    /**
     * Plays the video through the video network; once it is watched, the collect dialog shows its
     * credits, and collecting them updates the credits shown.
     */
    private void playVideo(final RewardedVideo reward) {
        RewardedVideoNetwork.play(reward.getRequestParams(), new RewardedVideoNetwork.Listener() {
            @Override
            public void onVideoCompleted() {
                // Only video-on-demand views record the time watched and add one to the count of
                // such videos watched, with the count starting from 0.
                if (Constants.SWRVE_VALUE_VIDEO_ON_DEMAND.equals(reward.getPlacement())) {
                    SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_prefs), Context.MODE_PRIVATE);
                    prefs.edit().putLong(Constants.PREF_VIDEO_ON_DEMAND_LAST_TIMESTAMP, System.currentTimeMillis())
                            .putInt(Constants.PREF_NUMBER_VIDEOS_ON_DEMAND_WATCHED,
                                    prefs.getInt(Constants.PREF_NUMBER_VIDEOS_ON_DEMAND_WATCHED, 0) + 1).apply();
                }
                // The reward map holds the credits as a numeric string, for example "25", which
                // becomes 25.
                int credits = Integer.parseInt((String) reward.getReward().get(Constants.PARAM_ONE_TIME_CREDITS));
                showDialog(ABOCollectDialog.newInstance(null, true, credits, false, new ABOCollectDialog.CollectDialogCallback() {
                    @Override
                    public void onCollectClickListener() {
                        updateUserData();
                        // Checks the rewarded video that DroidBountyApplication holds, not this
                        // reward: on-demand videos reload the offers, and other videos continue
                        // the uncollected-offer chain.
                        if (DroidBountyApplication.isVideoOnDemand()) {
                            getOffers();
                        } else {
                            showUncollectedOffer();
                        }
                    }
                }));
            }

            @Override
            public void onVideoFailed() {
                // A failed video clears the flag, the same as a failed video-on-demand request
                // does.
                DroidBountyApplication.setComesFromVideoOnDemand(false);
            }
        });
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
        // A missing gift box counts as 0 seconds, which shows the countdown as expired and starts
        // no timer.
        int seconds = giftBox == null ? 0 : giftBox.getBoost_countdown();
        showCountdown(seconds);
        if (seconds > 0) {
            // The seconds are multiplied as a long, so a large countdown cannot overflow int; for
            // example 3,000,000 seconds is 3,000,000,000 ms, more than int can hold.
            countdownTimer = new CountDownTimer(seconds * 1000L, 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division rounds down: 4,999 ms left shows 4 seconds.
                    showCountdown((int) (millisUntilFinished / 1000L));
                }

                @Override
                public void onFinish() {
                    showCountdown(0);
                    // When the boost ends, the Targets offers are loaded again.
                    getOffers();
                }
            }.start();
        }
    }

    private void showCountdown(int seconds) {
        // 0 or fewer seconds means expired, 1 up to SECONDS_HURRY_RED means red, and anything
        // above that means blue.
        int status = seconds <= 0 ? Constants.COUNTDOWN_EXPIRED
                : seconds <= Constants.SECONDS_HURRY_RED ? Constants.COUNTDOWN_HURRY_RED : Constants.COUNTDOWN_BLUE;
        // Written on every tick, so getCountdownStatus and code in other classes read the status
        // as it is now.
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
        // The tag is the dialog's simple class name, so showing two dialogs of the same class
        // gives both the same tag.
        dialog.show(getSupportFragmentManager(), dialog.getClass().getSimpleName());
    }

    /** Opens a help article. */
    public void showFAQ(String url) {
        // WebViewActivity receives the article address in the "url" extra.
        startActivity(new Intent(this, WebViewActivity.class).putExtra("url", url));
    }

    /** Whether the user allowed this app usage access, which Play & Earn needs. */
    public boolean hasPermission() {
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts as access; MODE_DEFAULT, MODE_IGNORED or a missing service all
        // give false.
        return appOps != null && appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /** Launches the game of the stage and starts counting its play time in the background. */
    public void startApp(StatusStage stage) {
        // A package that is not installed or has no launchable activity gives null, and then
        // nothing is started or scheduled.
        Intent launch = getPackageManager().getLaunchIntentForPackage(stage.getBundleId());
        if (launch != null) {
            startActivity(launch);
            // The last argument is true when the stage has no completed stage yet, meaning the
            // user is starting from the beginning.
            BgSyncJob.scheduleJob(this, stage, stage.getLastCompletedStage() == null);
        }
    }

    /** Back from the usage-access settings: with access granted, Play & Earn is all set. */
    private void onUsageAccessSettingsReturned() {
        if (hasPermission()) {
            showDialog(ABOPlayAndEarnAllSetDialog.newInstance(new ABOPlayAndEarnAllSetDialog.AllSetListener() {
                @Override
                public void afterSecondListener() {
                    showTargetsPage(targetsFragment.getPlayAndEarnPosition());
                }
            }));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the usage-access screen's result is handled here; any other request code is left to
        // the base class.
        if (requestCode == USAGE_ACCESS_REQUEST) {
            onUsageAccessSettingsReturned();
        }
    }

    /** Opens the store page of the offer's game, to install it. */
    public void openGooglePlay(Offer offer) {
        // The first-install flag is stored before the store opens.
        getSharedPreferences(getString(R.string.shared_prefs), Context.MODE_PRIVATE).edit()
                .putBoolean(Constants.PLAY_EARN_FIRST_INSTALL, true).apply();
        // A market URI opens the store app at the game's page.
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
        // Sends the Facebook id and token kept by the base activity, together with the screen
        // size; the result comes back through onPutUserSuccessCallback or onPutUserFailedCallback.
        userManager.putUser(mFbId, mFbAccessToken, getScreenSize());
    }

    @Override
    public void postUser() {
        // Registers this activity as the user callback before posting.
        userManager.setUserCallback(this);
        userManager.postUser(mFbId, mFbAccessToken, getScreenSize(), SwrveSDK.getUserId());
    }

    @Override
    public void onPutUserSuccessCallback(AppUserData appUserData) {
        // Stores the returned user for the whole app and saves its auth token under the resource
        // key before the screen is updated.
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
        // true marks a failed login; fbLoginCancel passes false for a login the user cancelled.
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
        // Gives height before width, for example "1920x1080" for a 1080-pixel-wide portrait
        // screen.
        return size.y + "x" + size.x;
    }
}

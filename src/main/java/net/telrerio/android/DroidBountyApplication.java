/*
 * Holds the app's process-wide state in static fields that activities and managers read and write
 * through plain getters and setters. Each setter stores the reference it is given, so a list
 * returned by a getter is the same object the other callers hold. onCreate runs before any
 * activity: it reads or creates the stored advertising id, registers the background job creator
 * and initialises the SDKs the screens call into. getDefaultTracker creates one analytics tracker
 * per application instance the first time it is asked for.
 */
package net.telrerio.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.evernote.android.job.JobManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.swrve.sdk.SwrveSDK;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import java.util.ArrayList;
import java.util.UUID;

import me.kiip.sdk.Kiip;

import net.telrerio.android.job.BgJobCreator;
import net.telrerio.android.model.AppUser;
import net.telrerio.android.model.Banner;
import net.telrerio.android.model.Contest;
import net.telrerio.android.model.GiftBox;
import net.telrerio.android.model.GiftBoxReward;
import net.telrerio.android.model.RewardedVideo;
import net.telrerio.android.model.StatusStage;
import net.telrerio.android.model.VideoOnDemandParams;
import net.telrerio.android.model.Country;
import net.telrerio.android.model.Message;
import net.telrerio.android.model.Offer;
import net.telrerio.android.model.OfferList;
import net.telrerio.android.model.Test;
import net.telrerio.android.ui.common.Constants;

/**
 * The app's process-wide state, which the screens and managers share through static members, and
 * the set-up of the SDKs that the activities use.
 */
public class DroidBountyApplication extends Application {

    private static final String PREF_ADVERTISING_ID = "advertising_id";

    private static AppUser appUser;
    private static ArrayList<Banner> banners;
    private static ArrayList<Test> activeTestGroups;
    private static ArrayList<Offer> uncollectedOffers;
    private static ArrayList<String> offerTypes;
    /**
     * Starts as an empty list rather than null, so getCountries returns a list until setCountries
     * replaces it.
     */
    private static ArrayList<Country> countries = new ArrayList<>();
    /**
     * Only addMessages changes this list, and it keeps the same object for the life of the
     * process, so a list taken earlier from getCurrentMessages also shows later additions.
     */
    private static ArrayList<Message> currentMessages = new ArrayList<>();
    private static Contest contest;
    private static String googleAdId;
    /**
     * Starts as expired, so anything that reads the status before MainActivity builds its
     * countdown treats the boost as over.
     */
    private static int countdownStatus = Constants.COUNTDOWN_EXPIRED;
    private static GiftBox currentGiftBox;
    private static GiftBoxReward currentGiftBoxReward;
    private static RewardedVideo currentRewardedVideo;
    private static VideoOnDemandParams currentVideoOnDemandParams;
    private static boolean comesFromVideoOnDemand;
    /**
     * Typed as Object because the two setCurrentPlayAndEarnOffer overloads store either a
     * StatusStage or an Offer; it holds whichever the last call passed.
     */
    private static Object currentPlayAndEarnOffer;
    private static OfferList offersLockScreen;

    /**
     * An instance field rather than a static one, so the tracker belongs to this Application
     * object.
     */
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // MainActivity opens the same preferences file through the same resource name.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_prefs), Context.MODE_PRIVATE);
        // The device's advertising id: made once and kept, as the ad platform keeps it.
        googleAdId = prefs.getString(PREF_ADVERTISING_ID, null);
        if (googleAdId == null) {
            googleAdId = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_ADVERTISING_ID, googleAdId).apply();
        }
        // Creates the job manager and adds the creator before any activity runs, so jobs scheduled
        // later, such as through MainActivity.startApp, can be turned into BgSyncJob instances.
        JobManager.create(this).addJobCreator(new BgJobCreator());
        SwrveSDK.createInstance(this, getResources().getInteger(R.integer.swrve_app_id), getString(R.string.swrve_api_key));
        Kiip.setInstance(Kiip.init(this, getString(R.string.kiip_app_key), getString(R.string.kiip_app_secret)));
        ZendeskConfig.INSTANCE.init(this, getString(R.string.zendesk_url), getString(R.string.zendesk_app_id),
                getString(R.string.zendesk_oauth_client_id));
    }

    /**
     * Synchronized so that two threads asking at the same time get the same tracker instead of
     * each creating one.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return mTracker;
    }

    public static AppUser getAppUser() {
        return appUser;
    }

    public static void setAppUser(AppUser user) {
        appUser = user;
    }

    public static void setBanners(ArrayList<Banner> bannerList) {
        banners = bannerList;
    }

    public static void setActiveTestGroups(ArrayList<Test> testGroups) {
        activeTestGroups = testGroups;
    }

    public static ArrayList<Test> getActiveTestGroups() {
        return activeTestGroups;
    }

    public static void setUncollectedOffers(ArrayList<Offer> offers) {
        uncollectedOffers = offers;
    }

    public static ArrayList<Offer> getUncollectedOffers() {
        return uncollectedOffers;
    }

    public static void setOfferTypes(ArrayList<String> types) {
        offerTypes = types;
    }

    public static ArrayList<Country> getCountries() {
        return countries;
    }

    public static void setCountries(ArrayList<Country> countryList) {
        countries = countryList;
    }

    public static Contest getContest() {
        return contest;
    }

    public static void setContest(Contest aContest) {
        contest = aContest;
    }

    public static void addMessages(ArrayList<Message> messages) {
        // Appends without checking for duplicates, so messages passed twice are listed twice; a
        // null list would throw, which is why MainActivity checks getMessages for null before
        // calling this.
        currentMessages.addAll(messages);
    }

    public static ArrayList<Message> getCurrentMessages() {
        return currentMessages;
    }

    public static String getGoogleAdId() {
        return googleAdId;
    }

    /** The boost countdown's state in the toolbar, one of the COUNTDOWN_* values of Constants. */
    public static int getCountdownStatus() {
        return countdownStatus;
    }

    public static void setCountdownStatus(int status) {
        countdownStatus = status;
    }

    public static GiftBox getCurrentGiftBox() {
        return currentGiftBox;
    }

    public static void setCurrentGiftBox(GiftBox giftBox) {
        currentGiftBox = giftBox;
    }

    public static void setCurrentGiftBoxReward(GiftBoxReward reward) {
        currentGiftBoxReward = reward;
    }

    public static void setCurrentRewardedVideo(RewardedVideo video) {
        currentRewardedVideo = video;
    }

    public static void setCurrentVideoOnDemandParams(VideoOnDemandParams params) {
        currentVideoOnDemandParams = params;
    }

    /** True when the video requested last is a video-on-demand one. */
    public static boolean isVideoOnDemand() {
        // Reads the rewarded video stored by setCurrentRewardedVideo, not any video a caller
        // holds; the constant is on the left, so a null placement gives false.
        return currentRewardedVideo != null
                && Constants.SWRVE_VALUE_VIDEO_ON_DEMAND.equals(currentRewardedVideo.getPlacement());
    }

    public static boolean isComesFromVideoOnDemand() {
        return comesFromVideoOnDemand;
    }

    public static void setComesFromVideoOnDemand(boolean fromVideoOnDemand) {
        comesFromVideoOnDemand = fromVideoOnDemand;
    }

    public static void setCurrentPlayAndEarnOffer(StatusStage stage) {
        currentPlayAndEarnOffer = stage;
    }

    public static void setCurrentPlayAndEarnOffer(Offer offer) {
        currentPlayAndEarnOffer = offer;
    }

    /** The offers that the lock screen shows, fetched in the background. */
    public static void setOffersLockScreen(OfferList offers) {
        offersLockScreen = offers;
    }
}

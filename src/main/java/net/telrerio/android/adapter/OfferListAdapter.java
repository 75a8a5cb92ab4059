/*
 * Shows a RecyclerView list of offers and handles taps on them. setOffers builds the item list,
 * which holds Offer rows and Integer header markers, and works out each offer's border style. When
 * there are both start offers and other offers, it also decides whether the other offers are shown
 * as locked. getItemViewType maps each item to a layout, and configureOfferView binds offer rows:
 * credits, boosted-credit strike-through, icon and the free label. The video-on-demand row sets
 * itself up in its holder's constructor, using cooldown values fetched asynchronously,
 * SharedPreferences counters and one adapter-wide CountDownTimer. Taps open a detail dialog, the
 * offer wall, or a rewarded video.
 */
package net.telrerio.android.adapter;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.fyber.ads.AdFormat;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.swrve.sdk.SwrveSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.MainActivity;
import net.telrerio.android.R;
import net.telrerio.android.model.Offer;
import net.telrerio.android.model.VideoOnDemandParams;
import net.telrerio.android.net.managers.ABORewardedVideoManager;
import net.telrerio.android.ui.common.ABOFontText;
import net.telrerio.android.ui.common.Constants;
import net.telrerio.android.ui.common.RoundedTransformation;
import net.telrerio.android.ui.common.StrikeUtils;
import net.telrerio.android.ui.dialogs.ABOFyberSDKWelcomeDialog;
import net.telrerio.android.ui.dialogs.ABONewVideoDialog;
import net.telrerio.android.ui.dialogs.ABOOfferDialog;
import net.telrerio.android.ui.fragments.targets.DownloadsFragment;

public class OfferListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    static final String TAG = "OfferListAdapter";

    /**
     * Border styles stored in Offer.borders: bit 1 marks a top edge and bit 2 a bottom edge, so 3
     * is both edges. -1 is reserved for promoted offers, which use their own background.
     */
    private static final int TOP_BORDERS = 1;
    private static final int BOTTOM_BORDERS = 2;
    private static final int TOP_BOTTOM_BORDERS = 3;
    private static final int NO_BORDERS = 0;
    private static final int PROMOTED_BORDERS = -1;
    /**
     * View types returned by getItemViewType. The two header values are also stored directly in
     * items as Integer markers, and are returned as they are.
     */
    private static final int OFFER_TYPE = 1;
    private static final int LOCKED_OFFER_TYPE = 2;
    private static final int PROMOTED_OFFER_TYPE = 3;
    private static final int VIDEO_ON_DEMAND_TYPE = 4;
    private static final int UNLOCKED_HEADER_TYPE = 5;
    private static final int LOCKED_HEADER_TYPE = 6;

    private DownloadsFragment currentFragment;
    private boolean openDetail = true;
    /**
     * Mixed list of Offer objects and Integer header markers. It is rebuilt from scratch by every
     * setOffers call and is empty (not null) after a call with no offers.
     */
    private ArrayList<Object> items;
    private boolean isVideoOnDemandCooldownEnabled = true;
    /**
     * One timer shared by every video-on-demand holder; creating a new cooldown timer replaces the
     * reference to the previous one.
     */
    private CountDownTimer timerVideoOnDemand;
    /**
     * True only when setOffers split the offers into an unlocked start group and a locked group.
     * Offers that are not start offers then render as locked and ignore taps.
     */
    private boolean lockOffers = false;

    private Tracker mTracker;

    /**
     * Row whose detail dialog was opened last; it is handed to the dialog and exposed through
     * getCurrentView.
     */
    private View currentView;

    protected Context context;

    public OfferListAdapter(DownloadsFragment currentFragment, Context c, ArrayList<Offer> list) {
        super();
        this.currentFragment = currentFragment;
        setOffers(list);
        context = c;
    }

    /**
     * Reports the watch event to Swrve, shows the fragment's progress dialog, flashes the credits
     * badge, and then asks the rewarded-video manager to play an on-demand video. The badge is
     * found inside the given row view, so the row must be a video-on-demand row.
     */
    private void startVideo(View currentView) {
        HashMap<String, String> map = new HashMap<>();
        map.put(Constants.SWRVE_KEY_PLACEMENT, Constants.SWRVE_VALUE_VIDEO_ON_DEMAND);
        SwrveSDK.event("RewardedVideo_WatchVideo", map);

        currentFragment.showProgressDialog();

        final LinearLayout llCreditsValueLayout = (LinearLayout) currentView.findViewById(R.id.ll_video_on_demand_credits_value);

        final int pressedButtonColor = ContextCompat.getColor(context, R.color.video_on_demand_button_pressed);
        // The animated value runs from 0 to 1 over 100 ms and scales the pressed colour's alpha.
        // On the first frame the value is 0, so the filter is cleared instead of applying a fully
        // transparent tint.
        ValueAnimator valueAnimator = ObjectAnimator.ofFloat(0, 1);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float mul = (float) animation.getAnimatedValue();
                int alphaValue = adjustAlpha(pressedButtonColor, mul);
                llCreditsValueLayout.getBackground().setColorFilter(alphaValue, PorterDuff.Mode.SRC_ATOP);
                if (mul == 0) {
                    llCreditsValueLayout.getBackground().setColorFilter(null);
                }
            }
        });

        valueAnimator.setDuration(100);
        valueAnimator.start();

        // Marks the application as coming from an on-demand video only after the request is
        // posted.
        ABORewardedVideoManager.getInstance(context).postOnDemandVideo(null);
        DroidBountyApplication.setComesFromVideoOnDemand(true);
    }

    /**
     * Opens either the offer-wall flow or the offer detail dialog. The row's vertical screen
     * position is passed so the dialog can be placed relative to the tapped row.
     */
    private void openDetail(View parent, Offer offer) {
        FragmentManager fm = currentFragment.getChildFragmentManager();

        int[] position = new int[2];
        parent.getLocationOnScreen(position);
        currentView = parent;

        // For promoted rows this holds the limited-time label's measured height in pixels; it
        // stays 0 when the label is absent.
        float dpValue = 0;

        if (offer.getPromoted() && parent.findViewById(R.id.limTextView) != null) {
            dpValue = (parent.findViewById(R.id.limTextView).getHeight());
        }


        // The offer-wall entry shows a one-time welcome dialog whose got-it callback opens the
        // wall. This method only reads the shown-flag; it never writes it.
        if (offer.getId() != null && offer.getId().equals(Constants.OFFER_FYBER_SDK_TYPE)) {
            SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs), Context.MODE_PRIVATE);
            if (!prefs.getBoolean(Constants.PREF_HAS_SHOWN_FYBER_SDK_WELCOME, false)) {
                ABOFyberSDKWelcomeDialog.newInstance(new ABOFyberSDKWelcomeDialog.GotItListener() {
                    @Override
                    public void onGotItClicked() {
                        openFyberSDK();
                    }
                }).show(fm, "fragment_offer_detail");
            } else {
                openFyberSDK();
            }
        } else {
            ABOOfferDialog.newInstance(offer, position[1], (int) dpValue, currentView).show(fm, "fragment_offer_detail");
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 before any list is set.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof Offer) {
            Offer offer = (Offer) items.get(position);

            if (offer.getId() != null && offer.getId().equals(Constants.ON_DEMAND_STRING)) {
                return VIDEO_ON_DEMAND_TYPE;
            } else if (offer.getPromoted()) {
                return PROMOTED_OFFER_TYPE;
            } else if (lockOffers && !offer.isStartOffer()) {
                return LOCKED_OFFER_TYPE;
            }

        } else if (items.get(position) instanceof Integer) {
            return (int) items.get(position);
        }

        return OFFER_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            // Plain and locked offers share one layout; configureOfferView tells them apart by
            // showing the overlay and lock icon for the locked type.
            case OFFER_TYPE:
            case LOCKED_OFFER_TYPE: {
                View view = inflater.inflate(R.layout.list_item_offer, parent, false);
                return new OfferViewHolder(view);
            }
            case UNLOCKED_HEADER_TYPE: {
                View view = inflater.inflate(R.layout.list_item_offer_unlocked_header, parent, false);
                return new HeaderViewHolder(view);
            }
            case LOCKED_HEADER_TYPE: {
                View view = inflater.inflate(R.layout.list_item_offer_locked_header, parent, false);
                return new HeaderViewHolder(view);
            }
            case PROMOTED_OFFER_TYPE: {
                View view = inflater.inflate(R.layout.list_item_offer_promoted, parent, false);
                return new OfferViewHolder(view);
            }
            case VIDEO_ON_DEMAND_TYPE: {
                View view = inflater.inflate(R.layout.list_item_offer_video_on_demand, parent, false);
                return new OfferOnDemandViewHolder(view);
            }
            // Any unknown view type falls back to the unlocked header layout.
            default: {
                View view = inflater.inflate(R.layout.list_item_offer_unlocked_header, parent, false);
                return new HeaderViewHolder(view);
            }
        }

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        switch (holder.getItemViewType()) {
            case OFFER_TYPE:
            case LOCKED_OFFER_TYPE:
            case PROMOTED_OFFER_TYPE: {
                configureOfferView((OfferViewHolder) holder, position);
                break;
            }
        }
    }

    /**
     * Binds one offer row. Several views exist only in some layouts, so the overlay, type text and
     * background steps check for null first.
     */
    private void configureOfferView(OfferViewHolder holder, final int position) {
        Offer offer = (Offer) items.get(position);

        RelativeLayout rl = holder.parentLayout;
        holder.offer = offer;

        if (null != rl) {
            // Any border value other than the five constants keeps the default item background.
            int backgroundResource = R.drawable.background_rewards_item;
            switch (offer.borders) {
                case NO_BORDERS: {
                    backgroundResource = R.drawable.background_rewards_item;
                    break;
                }
                case TOP_BORDERS: {
                    backgroundResource = R.drawable.background_first_list_item;
                    break;
                }
                case BOTTOM_BORDERS: {
                    backgroundResource = R.drawable.background_rewards_last_item;
                    break;
                }
                case TOP_BOTTOM_BORDERS: {
                    backgroundResource = R.drawable.background_offers_banner;
                    break;
                }
                case PROMOTED_BORDERS: {
                    backgroundResource = R.drawable.background_promoted_offer;
                    break;
                }
            }

            rl.setBackgroundResource(backgroundResource);
        }

        // Every bind resets the locked and unlocked visuals, so a recycled row does not keep the
        // state of its previous offer.
        if (holder.transparentOverlay != null && holder.lockedIcon != null && holder.creditsTextViewPlus != null) {
            if (holder.getItemViewType() == LOCKED_OFFER_TYPE) {
                holder.transparentOverlay.setVisibility(View.VISIBLE);
                holder.lockedIcon.setVisibility(View.VISIBLE);
                holder.creditsTextViewPlus.setVisibility(View.GONE);
            } else {
                holder.transparentOverlay.setVisibility(View.GONE);
                holder.lockedIcon.setVisibility(View.GONE);
                holder.creditsTextViewPlus.setVisibility(View.VISIBLE);
            }
        }

        if (items.size() <= position || offer == null) {
            return;
        }

        holder.title.setText(offer.getTitle());
        holder.description.setText(offer.getRequiredActions());

        if (null != holder.typeTextView) {
            if (offer.getTypeTextId() != -1 && context != null) {
                holder.typeTextView.setVisibility(View.VISIBLE);
                holder.typeTextView.setText(context.getString(offer.getTypeTextId()));
            } else {
                holder.typeTextView.setVisibility(View.GONE);
            }
        }

        ABOFontText.setRobotoLight(holder.description, context);
        // Shows the user-specific credits when non-zero and the offer's base credits otherwise.
        // For example, userCredits 0 and credits 50 show 50.
        int credits = offer.getUserCredits();

        if (offer.getUserCredits() == 0) {
            credits = offer.getCredits();
        }

        // The offer-wall offer with its special credits value shows a half-size, tinted prefix
        // text followed by the number, hides the plus sign, and gets its own background colour.
        if (offer.getUserCredits() == Constants.OFFER_FYBER_SDK_CREDITS && offer.getId() != null && offer.getId().equals(Constants.OFFER_FYBER_SDK_TYPE)) {
            Spannable tempText = new SpannableString(context.getResources().getString(R.string.offer_list_fyber_more_than_credits));

            tempText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.greyish_brown_three_with_95_alpha)), 0, tempText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tempText.setSpan(new RelativeSizeSpan(0.5f), 0, tempText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.credits.setText(tempText);

            SpannableString spNumber = new SpannableString(String.valueOf(credits));

            holder.creditsTextViewPlus.setVisibility(View.GONE);
            holder.credits.append(spNumber);

            holder.parentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.offer_fyber_sdk_background));
        } else {
            holder.credits.setText(String.valueOf(credits));
            if (holder.getItemViewType() != LOCKED_OFFER_TYPE) {
                holder.creditsTextViewPlus.setVisibility(View.VISIBLE);
            }
        }

        // Countdown status 0 shows no struck-out previous value; statuses 1 and 2 show one on a
        // blue or red badge. For promoted offers, status 0 instead shows the limited-time label
        // and starts the badge's frame animation.
        if (offer.getPromoted()) {

            if (DroidBountyApplication.getCountdownStatus() == 0) {

                holder.creditsOldPromoted.setVisibility(View.GONE);
                holder.tvLimitedTime.setVisibility(View.VISIBLE);

                // The cast fails if the badge background is not an AnimationDrawable; the error is
                // only logged so binding can go on.
                try {
                    AnimationDrawable animationDrawable = (AnimationDrawable) holder.creditsLayout.getBackground();
                    animationDrawable.start();

                } catch (Exception e) {

                    e.printStackTrace();
                }
            } else {

                holder.creditsOldPromoted.setVisibility(View.VISIBLE);
                holder.tvLimitedTime.setVisibility(View.GONE);

                if (DroidBountyApplication.getCountdownStatus() == 1) {
                    holder.creditsLayout.setBackgroundResource(R.drawable.background_blue_hurry_rounded);
                } else {
                    holder.creditsLayout.setBackgroundResource(R.drawable.background_red_hurry_rounded);
                }
                // The previous value is the credits divided by the current boost factor. For
                // example, 150 credits with factor 1.5 shows "+100", struck through.
                holder.creditsOldPromoted.setText("+" + String.valueOf(getOldCredits(credits)));

                holder.credits.setTextColor(ContextCompat.getColor(context, R.color.white));
                holder.plusPromoted.setTextColor(ContextCompat.getColor(context, R.color.white));

                // The strike-through flag is ORed into the existing paint flags so the other flags
                // are kept.
                holder.creditsOldPromoted.setPaintFlags(holder.creditsOldPromoted.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        } else if (offer.getUserCredits() == Constants.OFFER_FYBER_SDK_CREDITS && offer.getId() != null && offer.getId().equals(Constants.OFFER_FYBER_SDK_TYPE)) {
            holder.creditsOld.setVisibility(View.GONE);
        } else {

            switch (DroidBountyApplication.getCountdownStatus()) {
                case 0: {

                    holder.creditsOld.setVisibility(View.GONE);
                    break;
                }
                case 1: {
                    holder.creditsOld.setVisibility(View.VISIBLE);
                    holder.creditsLayout.setBackgroundResource(R.drawable.background_blue_hurry_rounded);
                    holder.creditsOld.setText("+" + String.valueOf(getOldCredits(credits)));
                    holder.creditsOld.setPaintFlags(holder.creditsOld.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                    break;
                }
                case 2: {
                    holder.creditsOld.setVisibility(View.VISIBLE);
                    holder.creditsLayout.setBackgroundResource(R.drawable.background_red_hurry_rounded);
                    holder.creditsOld.setText("+" + String.valueOf(getOldCredits(credits)));
                    holder.creditsOld.setPaintFlags(holder.creditsOld.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    break;
                }
            }
        }

        ABOFontText.setRobotoMedium(holder.credits, context);
        // Icon values that are neither absolute http(s) URLs nor Android resource URIs get
        // "https:" prepended, so a value starting with "//" becomes a full https URL. The offer
        // itself is changed, so later binds skip this step.
        if (offer.getIcon() != null && !offer.getIcon().startsWith("http") && !offer.getIcon().contains("android.resource")) {
            offer.setIcon("https:" + offer.getIcon());
        }

        // Picasso loads the icon asynchronously with rounded corners and scales it to fit the
        // image view.
        Picasso
                .with(context)
                .load(offer.getIcon())
                .transform(new RoundedTransformation(25))
                .fit()
                .into(holder.imageView);

        // A zero price shows the free label. INVISIBLE keeps the label's space in the layout, and
        // offer types containing "cpa" always hide it.
        if (offer.getPrice() == 0f) {
            holder.freeTextView.setVisibility(View.VISIBLE);
        } else {
            holder.freeTextView.setVisibility(View.INVISIBLE);
        }

        if (null != offer.getType() && offer.getType().contains("cpa")) {
            holder.freeTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rebuilds items from scratch. Start offers are grouped before the rest, each offer is stamped
     * with a border style, and lockOffers is set. It does not notify the RecyclerView itself. Null
     * or empty input leaves items empty and lockOffers unchanged.
     */
    public void setOffers(ArrayList<Offer> offers) {

        ArrayList<Offer> highPriorityOffers = new ArrayList<>();
        ArrayList<Offer> lowPriorityOffers = new ArrayList<>();

        if (offers != null && !offers.isEmpty()) {
            for (Offer offer : offers) {
                if (offer.isStartOffer()) {
                    highPriorityOffers.add(offer);
                } else {
                    lowPriorityOffers.add(offer);
                }
            }
        }

        // With more than three start offers and at least one other offer, one offer moves from the
        // lower group into the start group as its fourth entry. It is the offer-wall offer if
        // present, otherwise the first lower offer, and it is given the start-offer quality tag.
        if (highPriorityOffers.size() > 3 && !lowPriorityOffers.isEmpty()) {
            Offer offer = getFyberSDKOffer(lowPriorityOffers);
            lowPriorityOffers.remove(offer);

            ArrayList<String> qualityTags = new ArrayList<>();
            qualityTags.add(Constants.QUALITY_TAG_START_OFFER);

            offer.setQualityTags(qualityTags);

            if (highPriorityOffers.size() >= 3) {
                highPriorityOffers.add(3, offer);
            } else {
                highPriorityOffers.add(offer);
            }

        }

        items = new ArrayList<>();

        // Both groups present: unlocked header, start offers, locked header, then the remaining
        // offers. If only one group has entries, the original list is shown flat and nothing is
        // locked.
        if (!highPriorityOffers.isEmpty() && !lowPriorityOffers.isEmpty()) {
            lockOffers = true;
            items.add(UNLOCKED_HEADER_TYPE);

            for (int i = 0; i < highPriorityOffers.size(); i++) {
                Offer offer = highPriorityOffers.get(i);
                int borders = NO_BORDERS;

                // Top and bottom bits are each added at most once: the first-row and
                // previous-promoted cases exclude each other, and so do the last-row and
                // next-promoted cases. For example, [A, P, B] with P promoted gives A 1+2=3, P -1,
                // and B 1+2=3.
                if (offer.getPromoted()) {
                    borders = PROMOTED_BORDERS;
                } else {
                    if (i == 0) {
                        borders++;
                    }

                    if (i == highPriorityOffers.size() - 1) {
                        borders += 2;
                    }

                    if (highPriorityOffers.size() > 1 && i != 0 && highPriorityOffers.get(i - 1).getPromoted()) {
                        borders++;
                    }

                    if (highPriorityOffers.size() > i + 1 && highPriorityOffers.get(i + 1).getPromoted()) {
                        borders += 2;
                    }
                }

                offer.borders = borders;
                items.add(offer);
            }

            items.add(LOCKED_HEADER_TYPE);

            for (int i = 0; i < lowPriorityOffers.size(); i++) {
                Offer offer = lowPriorityOffers.get(i);
                // Locked rows have no promoted handling: only the last one gets a bottom edge (2),
                // and the rest get none.
                offer.borders = i == (lowPriorityOffers.size() - 1) ? 2 : 0;
                items.add(offer);
            }
        } else if (offers != null && !offers.isEmpty()) {
            lockOffers = false;
            // Same border rules as the start group, applied to the whole list in its original
            // order.
            for (int i = 0; i < offers.size(); i++) {
                Offer offer = offers.get(i);
                int borders = NO_BORDERS;

                if (offer.getPromoted()) {
                    borders = PROMOTED_BORDERS;
                } else {
                    if (i == 0) {
                        borders++;
                    }

                    if (i == offers.size() - 1) {
                        borders += 2;
                    }

                    if (offers.size() > 1 && i != 0 && offers.get(i - 1).getPromoted()) {
                        borders++;
                    }

                    if (offers.size() > i + 1 && offers.get(i + 1).getPromoted()) {
                        borders += 2;
                    }
                }

                offer.borders = borders;
                items.add(offer);
            }
        }
    }

    public View getCurrentView() {
        return currentView;
    }

    /**
     * Reverses the boost. Rounding means the result may differ by one from the exact base value;
     * for example, 100 / 1.5 = 66.67 becomes 67.
     */
    private int getOldCredits(int credits) {
        float percentage = DroidBountyApplication.getCurrentGiftBox().getBoost_factor();

        return Math.round(credits / percentage);
    }


    /**
     * Keeps the RGB channels and scales only the alpha. For example, alpha 255 with factor 0.5
     * gives Math.round(127.5) = 128.
     */
    private int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Uses two preference entries: the watched count and a cooldown deadline, where 0 means no
     * deadline. Once the count reaches the threshold, the first call stores a deadline two hours
     * ahead (7,200,000 ms). A later call made at or after that deadline resets both entries to 0.
     */
    private void checkCooldownWatchVideosLogic(int numberOfVideosWatched, VideoOnDemandParams params) {

        // this is for the case when the user has watched at least x number of videos
        // set the time frame for the cooldown and when the time passes numberOfVideosOnDemandWatched set to 0

        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        long watchedVideoTimeStamp = prefs.getLong(Constants.PREF_AFTER_TWO_HOURS_COOLDOWN_VIDEO_ON_DEMAND, 0);

        if (numberOfVideosWatched >= params.getCooldown_completions() && watchedVideoTimeStamp == 0) {

            watchedVideoTimeStamp = System.currentTimeMillis() + (2 * 3600 * 1000);
            editor.putLong(Constants.PREF_AFTER_TWO_HOURS_COOLDOWN_VIDEO_ON_DEMAND, watchedVideoTimeStamp);
            editor.apply();
        }

        // When the deadline was stored by this same call it is still in the future, so the reset
        // can only happen on a later call.
        if (numberOfVideosWatched >= params.getCooldown_completions() && System.currentTimeMillis() >= watchedVideoTimeStamp) {

            editor.putInt(Constants.PREF_NUMBER_VIDEOS_ON_DEMAND_WATCHED, 0);
            editor.putLong(Constants.PREF_AFTER_TWO_HOURS_COOLDOWN_VIDEO_ON_DEMAND, 0);

            editor.apply();
        }
    }

    /**
     * Skips null entries and entries with null ids, and returns the first offer whose id matches
     * the offer-wall type. Otherwise it falls back to the first element, so the list must not be
     * empty; setOffers only calls it when it is not.
     */
    private Offer getFyberSDKOffer(ArrayList<Offer> offers) {
        for (int i = 0; i < offers.size(); i++) {
            if (offers.get(i) == null || offers.get(i).getId() == null) {
                continue;
            }

            if (offers.get(i).getId().equals(Constants.OFFER_FYBER_SDK_TYPE)) {
                return offers.get(i);
            }
        }

        return offers.get(0);
    }

    /**
     * Requests the offer wall for the fragment's activity and launches the returned intent when an
     * ad is available. The not-available and error callbacks do nothing. It returns early when the
     * fragment or its activity is missing.
     */
    private void openFyberSDK() {
        RequestCallback classCallback = new RequestCallback() {

            @Override
            public void onAdAvailable(Intent intent) {
                // Start the intent to launch the offer wall activity
                if (currentFragment != null && currentFragment.getActivity() != null) {
                    currentFragment.getActivity().startActivity(intent);
                }
            }

            @Override
            public void onAdNotAvailable(AdFormat adFormat) {
                // No offer available
            }

            @Override
            public void onRequestError(RequestError requestError) {
                // The request failed
            }
        };

        if (currentFragment == null || currentFragment.getActivity() == null) {
            return;
        }

        OfferWallRequester offerWallRequest = OfferWallRequester.create(classCallback);

        // Check if the offer wall request failed
        if (offerWallRequest != null) {

            // Extra publisher parameters sent with the request: a fixed offer-wall placement value
            // and the Swrve user id.
            Map<String, String> fyberParams = new HashMap<>();

            // Parameter 3
            fyberParams.put(Constants.FYBER_SDK_PARAMETER_PUB_3, Constants.FYBER_SDK_PARAMTER_VALUE_OFFERWALL);

            // Parameter 4
            fyberParams.put(Constants.FYBER_SDK_PARAMETER_PUB_4, SwrveSDK.getUserId());

            offerWallRequest.addParameters(fyberParams);

            // closeOnRedirect(true) is set before request, so it applies to this request.
            offerWallRequest.closeOnRedirect(true);
            offerWallRequest.request(currentFragment.getActivity());
        }
    }

    /**
     * Holder for the two header rows; they have no bound data.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        private HeaderViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Holds the views of the plain, locked and promoted offer layouts. Lookups that a layout lacks
     * are left null. The offer field is set on every bind so the click listener always acts on the
     * current item.
     */
    private class OfferViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private TextView title;
        private TextView description;
        private TextView credits;
        private LinearLayout creditsLayout;
        private TextView freeTextView;
        private TextView creditsOld;
        private TextView creditsOldPromoted;
        private TextView tvLimitedTime;
        private TextView plusPromoted;
        private RelativeLayout parentLayout;
        private TextView typeTextView;

        private Offer offer;

        private RelativeLayout transparentOverlay;
        private ImageView lockedIcon;
        private TextView creditsTextViewPlus;

        private OfferViewHolder(View v) {
            super(v);
            this.title = (TextView) v.findViewById(R.id.titleTextView);
            this.description = (TextView) v.findViewById(R.id.descriptionTextView);
            this.credits = (TextView) v.findViewById(R.id.creditsTextView);
            this.creditsLayout = (LinearLayout) v.findViewById(R.id.creditsValueLayout);
            this.imageView = (ImageView) v.findViewById(R.id.imageView);

            this.freeTextView = (TextView) v.findViewById(R.id.freeTextView);
            this.parentLayout = (RelativeLayout) v.findViewById(R.id.list_item_offer_view);
            this.creditsOld = (TextView) v.findViewById(R.id.creditsTextViewOld);
            this.creditsOldPromoted = (TextView) v.findViewById(R.id.creditsOldPromoted);

            this.tvLimitedTime = (TextView) v.findViewById(R.id.limTextView);
            this.plusPromoted = (TextView) v.findViewById(R.id.tvPlusPromoted);
            this.typeTextView = (TextView) v.findViewById(R.id.typeTextView);

            this.transparentOverlay = (RelativeLayout) v.findViewById(R.id.transparentOverlay);
            this.lockedIcon = (ImageView) v.findViewById(R.id.locked_icon);
            this.creditsTextViewPlus = (TextView) v.findViewById(R.id.tv_creditsTextView_plus);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored before the first bind and on locked rows. Otherwise the
                    // detail dialog opens when openDetail is true, and the fragment's openOffer
                    // runs when it is false.
                    if (offer == null || (lockOffers && !offer.isStartOffer())) {
                        return;
                    }
                    if (openDetail) {
                        openDetail(v, offer);
                    } else {
                        currentFragment.openOffer(offer);
                    }
                }
            });
        }
    }

    /**
     * Holder for the video-on-demand row. Everything is set up in the constructor, including the
     * asynchronous cooldown check, because onBindViewHolder skips this type.
     */
    private class OfferOnDemandViewHolder extends RecyclerView.ViewHolder {

        private TextView tvVideoOnDemandTimer;
        private LinearLayout llVideoOnDemandCooldown;
        private ImageView ivClock;
        private TextView tvCreditsVoD;
        private LinearLayout llCreditsValueLayout;

        private OfferOnDemandViewHolder(final View rowView) {
            super(rowView);

            tvVideoOnDemandTimer = (TextView) rowView.findViewById(R.id.tv_video_on_demand_timer);
            llVideoOnDemandCooldown = (LinearLayout) rowView.findViewById(R.id.ll_on_demand_cooldown);
            llCreditsValueLayout = (LinearLayout) rowView.findViewById(R.id.ll_video_on_demand_credits_value);
            tvCreditsVoD = (TextView) rowView.findViewById(R.id.creditsTextView);
            ivClock = (ImageView) rowView.findViewById(R.id.iv_video_on_demand_clock);


            // Requires the adapter's context to be a MainActivity; the analytics tracker it yields
            // is stored on the adapter and shared by every holder.
            MainActivity mainActivity = ((MainActivity) context);
            if (mainActivity != null) {
                DroidBountyApplication application = (DroidBountyApplication) mainActivity.getApplication();
                mTracker = application.getDefaultTracker();
            }

            // The default tap starts a video; the cooldown branch below replaces this listener.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startVideo(rowView);
                }
            });

            // The cooldown area starts visible and the badge starts blue until the parameters
            // arrive, unless cooldowns are disabled.
            llVideoOnDemandCooldown.setVisibility(View.VISIBLE);
            llCreditsValueLayout.setBackgroundResource(R.drawable.background_blue_rounded);

            if (!isVideoOnDemandCooldownEnabled) {
                llVideoOnDemandCooldown.setVisibility(View.GONE);
                return;
            }

            ABORewardedVideoManager.getInstance(context).getVoDParams(new ABORewardedVideoManager.VideoOnDemandParamsCallback() {
                @Override
                public void onVideoOnDemandParamsFailedCallback(VolleyError error) {

                }

                @Override
                public void onVideoOnDemandParamsSuccessCallback(final VideoOnDemandParams params) {
                    final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs), Context.MODE_PRIVATE);
                    final long lastVideoTimestamp = prefs.getLong(Constants.PREF_VIDEO_ON_DEMAND_LAST_TIMESTAMP, 0);
                    long currentTimestamp = System.currentTimeMillis();
                    // Milliseconds left in the cooldown. For example, a 300 s cooldown with the
                    // last video 120 s ago gives 300000 - 120000 = 180000 ms. A missing timestamp
                    // (0) makes this negative.
                    final long remainingTime = params.getCooldown() * 1000 - (currentTimestamp - lastVideoTimestamp);

                    if (params != null) {
                        try {
                            tvCreditsVoD.setText((int) params.getReward_value() + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    // first check counter
                    checkCooldownWatchVideosLogic(prefs.getInt(Constants.PREF_NUMBER_VIDEOS_ON_DEMAND_WATCHED, 0), params);

                    final int numberOfVideosWatched = prefs.getInt(Constants.PREF_NUMBER_VIDEOS_ON_DEMAND_WATCHED, 0);

                    // Below the threshold, the row is enabled and any running shared timer is
                    // cancelled and cleared.
                    if (numberOfVideosWatched < params.getCooldown_completions()) {

                        llVideoOnDemandCooldown.setVisibility(View.GONE);
                        llCreditsValueLayout.setBackgroundResource(R.drawable.background_blue_rounded);

                        llCreditsValueLayout.setClickable(true);
                        llCreditsValueLayout.setEnabled(true);

                        if (timerVideoOnDemand != null) {
                            timerVideoOnDemand.cancel();
                            timerVideoOnDemand = null;
                        }

                    } else if (numberOfVideosWatched >= params.getCooldown_completions() && lastVideoTimestamp != 0 && remainingTime >= 0) {
                        // in cooldown

                        llCreditsValueLayout.setBackgroundResource(R.drawable.background_grey_rounded);

                        // While cooling down, a tap logs analytics, shows the new-video dialog
                        // (only while its shown-flag is unset), and highlights the timer in red.
                        // The normal look is restored after two seconds.
                        rowView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!prefs.getBoolean(Constants.PREF_HAS_SHOWN_VOD_NEW_VIDEO_DIALOG, false)) {
                                    if (mTracker != null) {
                                        mTracker.send(new HitBuilders.EventBuilder().setCategory("VideoOnDemand").setAction("watch_attempt").build());
                                    }
                                    int[] position = new int[2];
                                    llVideoOnDemandCooldown.getLocationOnScreen(position);
                                    ABONewVideoDialog offerVideoOnDemandDialog = ABONewVideoDialog.newInstance(context, position[1]);
                                    ((MainActivity) context).showDialog(offerVideoOnDemandDialog);
                                }

                                if (mTracker != null) {
                                    mTracker.send(new HitBuilders.EventBuilder().setCategory("VideoOnDemand").setAction("cooldown_shown").build());
                                }
                                // Highlight the cooldown timer in red
                                llVideoOnDemandCooldown.setBackgroundResource(R.drawable.background_red_on_demand_rounded);
                                tvVideoOnDemandTimer.setTextColor(ContextCompat.getColor(context, R.color.white));
                                ivClock.setImageResource(R.drawable.icn_clock_small_white);

                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Restore the default cooldown look
                                        llVideoOnDemandCooldown.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                                        ivClock.setImageResource(R.drawable.icn_clock_small_grey);
                                        tvVideoOnDemandTimer.setTextColor(ContextCompat.getColor(context, R.color.video_on_demand_cooldown_grey));
                                    }
                                }, Constants.TWO_SECONDS_IN_MILLISECONDS);
                            }
                        });

                        // Counts down the remaining cooldown in one-second ticks and shows the
                        // remaining whole seconds as formatted time.
                        timerVideoOnDemand = new CountDownTimer(remainingTime, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                tvVideoOnDemandTimer.setText(StrikeUtils.formatMilisecodsToTime(millisUntilFinished / 1000, false));
                            }

                            @Override
                            public void onFinish() {
                                // The row is only restored when the shared field is still set, so
                                // a timer cleared by the below-threshold branch leaves the row
                                // alone. The field is cleared in either case.
                                if (timerVideoOnDemand != null) {
                                    llVideoOnDemandCooldown.setVisibility(View.GONE);
                                    llCreditsValueLayout.setBackgroundResource(R.drawable.background_blue_rounded);

                                    rowView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            startVideo(rowView);
                                        }
                                    });
                                }
                                timerVideoOnDemand = null;
                            }
                        };
                        timerVideoOnDemand.start();

                    } else if (numberOfVideosWatched >= params.getCooldown_completions() && lastVideoTimestamp != 0 && remainingTime < 0) {
                        llVideoOnDemandCooldown.setVisibility(View.GONE);
                        llCreditsValueLayout.setBackgroundResource(R.drawable.background_blue_rounded);
                    }
                }
            });
        }
    }
}

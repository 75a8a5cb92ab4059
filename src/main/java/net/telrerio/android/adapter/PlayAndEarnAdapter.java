/*
 * Feeds a RecyclerView from one mixed list in which StatusStage entries become stage rows, Offer
 * entries become offer rows, Strings become titles, and Constants marker Integers pick the
 * separator, bubble, info, empty and banner rows. getItemViewType maps each element's runtime
 * class (and an Integer's value) to a view type, onCreateViewHolder inflates the matching layout
 * and holder, and onBindViewHolder sends each holder to its configure method. Play, install,
 * earnings and bubble-info clicks go to the ItemClickListener given at construction, while the
 * video button, the locked-stage info icon and the banner are handled inside the adapter. Locked
 * stages run one countdown per row, tracked in countDownTimers and cancelled when the adapter
 * leaves the RecyclerView. Progress on playable stages is read from JSON kept in shared
 * preferences.
 */
package net.telrerio.android.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.CountDownTimer;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.telrerio.android.MainActivity;
import net.telrerio.android.R;
import net.telrerio.android.VideoActivity;
import net.telrerio.android.base.ABOLog;
import net.telrerio.android.model.Offer;
import net.telrerio.android.model.StatusStage;
import net.telrerio.android.ui.common.ABOShareActions;
import net.telrerio.android.ui.common.ABOTextUtils;
import net.telrerio.android.ui.common.CircleTransform;
import net.telrerio.android.ui.common.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayAndEarnAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    final static String TAG = "PlayAndEarnAdapter";

    /**
     * Internal view-type ids returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; they must stay distinct from each other and from 0, which getItemViewType
     * returns for an unrecognised marker Integer.
     */
    private static final int STAGE_TYPE = 1;
    private static final int OFFER_TYPE = 2;
    private static final int TITLE_TYPE = 3;
    private static final int SEPARATOR_TYPE = 4;
    private static final int BUBBLE_TYPE = 5;
    private static final int INFO_TYPE = 6;
    private static final int EMPTY_NEW_APPS_TYPE = 7;
    private static final int COMPLETED_STAGE_TYPE = 8;
    private static final int AHU_BANNER_TYPE = 9;

    /**
     * Read only when a banner row binds; set it before that row is bound, because
     * configureHeaderView leaves the image untouched when this is null or empty.
     */
    public String ahuBannerUrl;

    /**
     * Implemented by the hosting screen; onPotentialEarningsClickListener receives the adapter
     * position captured when the offer row was bound, not the row's current position.
     */
    public interface ItemClickListener{
        void onPlayClickListener(StatusStage stage);
        void onInstallClickListener(Offer offer);
        void onInfoClickListener();
        void onPotentialEarningsClickListener(int offerPosition);
    }

    protected Context context;
    /**
     * The class of each element, and the value of an Integer, decides its row type, so callers put
     * StatusStage, Offer, String and Constants marker Integers in display order.
     */
    private ArrayList<Object> items = new ArrayList<>();
    /**
     * Running stage countdowns, kept so onDetachedFromRecyclerView can cancel them; entries are
     * added when started and removed on finish or when a recycled holder replaces its timer.
     */
    private ArrayList<CountDownTimer> countDownTimers = new ArrayList<>();
    private ItemClickListener listener;

    /**
     * Copies the elements into the adapter's own list, so later changes to the caller's list are
     * not seen; a null or empty list leaves the adapter empty.
     */
    public PlayAndEarnAdapter(Context context, ArrayList<Object> items, ItemClickListener listener) {
        if (items != null && !items.isEmpty()) {
            this.items.addAll(items);
        }
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // The null check matters because updateItems stores whatever reference it is given,
        // including null.
        return this.items != null && this.items.size() > 0 ? this.items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // OFFER_TYPE stays the result for an element that is none of the four checked classes.
        int itemViewType = OFFER_TYPE;

        if (items.get(position) instanceof StatusStage) {
            // A stage still holding a pending stage gets the full stage row; one without it is
            // shown as completed.
            boolean hasStages = ((StatusStage)items.get(position)).getPendingStage() != null;
            itemViewType = hasStages ? STAGE_TYPE:COMPLETED_STAGE_TYPE;
        } else if (items.get(position) instanceof Offer) {
            itemViewType = OFFER_TYPE;
        } else if (items.get(position) instanceof String) {
            itemViewType = TITLE_TYPE;
        } else if (items.get(position) instanceof Integer) {
            // Marker Integers from Constants select the non-data rows; any other Integer yields 0,
            // which falls to the default branch of onCreateViewHolder.
            int type = (int) this.items.get(position);
            switch (type) {
                case Constants.SEPARATOR_TYPE_ENTRY:
                    itemViewType = SEPARATOR_TYPE;
                    break;
                case Constants.BUBBLE_TYPE_ENTRY:
                    itemViewType = BUBBLE_TYPE;
                    break;
                case Constants.INFO_TYPE_ENTRY:
                    itemViewType = INFO_TYPE;
                    break;
                case Constants.EMPTY_NEW_APPS_ENTRY:
                    itemViewType = EMPTY_NEW_APPS_TYPE;
                    break;
                case Constants.AHU_BANNER_ENTRY:
                    itemViewType = AHU_BANNER_TYPE;
                    break;
                default:
                    itemViewType = 0;
                    break;
            }
        }

        return itemViewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent and attachToRoot false gives the row the parent's layout
        // params without adding it, which RecyclerView requires.
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view;
        RecyclerView.ViewHolder viewHolder;

        switch (viewType) {
            case STAGE_TYPE:
                view = layoutInflater.inflate(R.layout.list_item_play_and_earn_stage, parent, false);
                viewHolder = new StageViewHolder(view);
                break;
            case COMPLETED_STAGE_TYPE:
                view = layoutInflater.inflate(R.layout.list_item_play_and_earn_stage_completed, parent, false);
                viewHolder = new CompletedStageViewHolder(view);
                break;
            case TITLE_TYPE:
                view = layoutInflater.inflate(R.layout.list_item_play_and_earn_title, parent, false);
                viewHolder = new TitleViewHolder(view);
                break;
            case OFFER_TYPE:
                view = layoutInflater.inflate(R.layout.list_item_play_and_earn_offer, parent, false);
                viewHolder = new OfferViewHolder(view);
                break;
            case SEPARATOR_TYPE:
                view = layoutInflater.inflate(R.layout.list_item_play_and_earn_separator, parent, false);
                viewHolder = new SeparatorViewHolder(view);
                break;
            case BUBBLE_TYPE:
                view = layoutInflater.inflate(R.layout.layout_play_and_earn_bubble, parent, false);
                viewHolder = new BubbleViewHolder(view);
                break;
            case INFO_TYPE:
                view = layoutInflater.inflate(R.layout.list_item_play_and_earn_info, parent, false);
                viewHolder = new InfoViewHolder(view);
                break;
            case EMPTY_NEW_APPS_TYPE:
                view = layoutInflater.inflate(R.layout.layout_play_and_earn_empty_new_apps, parent, false);
                viewHolder = new EmptyNewAppsViewHolder(view);
                break;
            case AHU_BANNER_TYPE:
                view = layoutInflater.inflate(R.layout.apphunter_banner_item, parent, false);
                viewHolder = new HeaderViewHolder(view);
                break;
            default:
                view = layoutInflater.inflate(R.layout.list_item_play_and_earn_offer, parent, false);
                viewHolder = new StageViewHolder(view);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // Dispatch uses the holder's own view type, so each cast matches the holder created for
        // that type; EMPTY_NEW_APPS_TYPE and type 0 have no case and keep their inflated layout as
        // is.
        switch (viewHolder.getItemViewType()) {
            case STAGE_TYPE:
                configureStageView((StageViewHolder) viewHolder, position);
                break;
            case COMPLETED_STAGE_TYPE:
                configureCompletedStageView((CompletedStageViewHolder) viewHolder, position);
                break;
            case TITLE_TYPE:
                configureTitleView((TitleViewHolder) viewHolder, position);
                break;
            case OFFER_TYPE:
                configureOfferView((OfferViewHolder) viewHolder, position);
                break;
            case SEPARATOR_TYPE:
                configureSeparatorView((SeparatorViewHolder) viewHolder, position);
                break;
            case BUBBLE_TYPE:
                configureBubbleView((BubbleViewHolder) viewHolder);
                break;
            case INFO_TYPE:
                configureInfoView((InfoViewHolder) viewHolder);
                break;
            case AHU_BANNER_TYPE:
                configureHeaderView((HeaderViewHolder) viewHolder);
                break;
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Cancelling here stops ticks from writing into detached views and stops onFinish from
        // notifying an adapter that is no longer shown.
        for (CountDownTimer timer : this.countDownTimers) {
            timer.cancel();
        }
        this.countDownTimers.clear();
    }

    private void configureStageView(final StageViewHolder holder, final int position) {
        // Only reached for STAGE_TYPE, so the element is a StatusStage whose pending stage was
        // non-null when the type was chosen.
        final StatusStage stage = (StatusStage) this.items.get(position);

        Picasso.with(context).load(stage.getIcon()).transform(new CircleTransform()).into(holder.ivIcon);
        holder.tvTitle.setText(stage.getTitle());

        //Default values
        holder.flProgress.setVisibility(View.VISIBLE);
        // Visibility is reset first because holders are recycled and a row that last showed a
        // locked stage had these views hidden.
        holder.tvProgressText.setVisibility(View.GONE);

        if (stage.getPendingStage() != null) {
            // This value selects the whole layout: zero or more means the stage is still locked
            // and gets a countdown, a negative value means it is playable and gets the progress
            // bar.
            int time = stage.getPendingStage().secondsToUnlock();

            float progress = getPercentageCompleted(stage);

            int colorDisabled = ContextCompat.getColor(context, R.color.warm_grey_disabled);
            int colorAvailable = ContextCompat.getColor(context, R.color.apple_green);
            // Assigned before the timer starts and before updateRemainingTime runs, since both use
            // it to colour the countdown text.
            holder.greenSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.apple_green));
            if (time >= 0) {
                holder.tvStageText.setTextColor(colorDisabled);
                holder.tvStageNumber.setTextColor(colorDisabled);
                holder.ivLockedInfo.setVisibility(View.VISIBLE);
                holder.tvAvailable.setVisibility(View.VISIBLE);

                holder.ivLockedInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MainActivity)context).showFAQ("https://support.example/hc/en-us/articles/115001964333");
                    }
                });

                // A recycled holder may still own the timer of the row it showed before;
                // cancelling and dropping it first keeps two timers from writing into the same
                // tvAvailable.
                if (holder.timer != null) {
                    holder.timer.cancel();
                    countDownTimers.remove(holder.timer);
                    holder.timer = null;
                }

                // Ticks once a second over the locked time, for example 90 seconds to unlock gives
                // a 90000 ms timer, and each tick rewrites the available-in text with the whole
                // seconds left; zero seconds finishes at once and rebinds.
                holder.timer = new CountDownTimer(stage.getPendingStage().secondsToUnlock() * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        holder.updateRemainingTime(stage.getPendingStage().getStage(), (int) (millisUntilFinished / 1000));
                    }

                    @Override
                    public void onFinish() {
                        // The row is rebound at the position captured at bind time so it can
                        // switch to the playable layout; the finished timer then removes itself
                        // from the tracked list.
                        notifyItemChanged(position);
                        countDownTimers.remove(this);
                    }
                };
                holder.timer.start();
                countDownTimers.add(holder.timer);
            } else {
                holder.tvStageText.setTextColor(colorAvailable);
                holder.tvStageNumber.setTextColor(colorAvailable);
                holder.ivLockedInfo.setVisibility(View.GONE);
                holder.tvAvailable.setVisibility(View.GONE);
            }


            int stageNumber = stage.getPendingStage().getStage();
            holder.tvStageNumber.setText(String.valueOf(stageNumber));

            ForegroundColorSpan disabledSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.warm_grey_disabled));
            StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);

            //set play text
            String playMinutes = ABOTextUtils.secondsToString(context, stage.getPendingStage().getSecondsToComplete());
            String playText = context.getString(R.string.play_earn_play_time, playMinutes);
            Spannable spanPlayText = new SpannableString(playText);
            // A locked stage greys the whole play line; a playable one colours only the duration
            // green. The bold span on the duration is applied in both cases.
            if (time >= 0) {
                spanPlayText.setSpan(disabledSpan, 0, playText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // The duration is found with indexOf, so the span covers the first place that text
                // occurs in the formatted string.
                spanPlayText.setSpan(holder.greenSpan, playText.indexOf(playMinutes), playText.indexOf(playMinutes) + playMinutes.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            spanPlayText.setSpan(boldSpan, playText.indexOf(playMinutes), playText.indexOf(playMinutes) + playMinutes.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.tvPlayText.setText(spanPlayText);

            //Set earn text
            String playCredits = String.valueOf(stage.getPendingStage().getCredits());
            String earnText = context.getString(R.string.play_earn_play_earn, playCredits);
            Spannable spanEarnText = new SpannableString(earnText);
            if (time >= 0) {
                spanEarnText.setSpan(disabledSpan, 0, earnText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // Green and bold here run from the first occurrence of the credit value to the end
                // of the string, so any words after the number are styled too.
                spanEarnText.setSpan(holder.greenSpan, earnText.indexOf(playCredits), earnText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            spanEarnText.setSpan(boldSpan, earnText.indexOf(playCredits), earnText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.tvEarnText.setText(spanEarnText);

            // Without a maximum a fixed string replaces the formatted one, so no span is needed.
            if (stage.getMaximumCredits() != null) {
                String maximum = stage.getMaximumCredits();
                String earnTotalText = context.getString(R.string.play_earn_play_total_user_credits, maximum);
                Spannable spanTotalEarText = new SpannableString(earnTotalText);
                // The bold run starts at the maximum value and extends eight characters past its
                // end, so the formatted string must have at least eight characters after the value
                // or setSpan throws.
                spanTotalEarText.setSpan(boldSpan, earnTotalText.indexOf(maximum), earnTotalText.indexOf(maximum) + maximum.length() + 1 + 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.tvTotalUsersCredits.setText(spanTotalEarText);
            } else {
                String noMaximumTotalText = context.getString(R.string.play_earn_play_total_user_credits_no_maximum_credits);
                holder.tvTotalUsersCredits.setText(noMaximumTotalText);
            }
            // Locked rows hide the progress bar and write the countdown text once right away, so
            // it shows before the first tick arrives.
            if (time >= 0) {
                holder.flProgress.setVisibility(View.GONE);
                holder.tvProgressText.setVisibility(View.GONE);
                holder.updateRemainingTime(stageNumber, time);
            } else {
                //Set progress text
                float green = 0;
                // The green bar width is not proportional to progress: the interval progress falls
                // in picks one of three fixed fractions of the background width.
                if(progress <= Constants.PROGRESS_FIRST_INTERVAL) {
                    green = holder.ivProgressBackground.getLayoutParams().width * Constants.PROGRESS_10;
                } else if(progress > Constants.PROGRESS_FIRST_INTERVAL && progress <= Constants.PROGRESS_SECOND_INTERVAL) {
                    green = holder.ivProgressBackground.getLayoutParams().width * Constants.PROGRESS_50;
                } else {
                    green = holder.ivProgressBackground.getLayoutParams().width * Constants.PROGRESS_90;
                }
                // Changing the width inside the existing layout params takes effect on the row's
                // next layout pass.
                holder.ivProgress.getLayoutParams().width = (int) green;

                // Remaining share of play time: with 300 seconds to complete and progress 30, this
                // is 70, so 300 × 0.70 = 210 seconds are shown as left; progress above 100 makes
                // it negative and hides the text.
                float remainingMinutesFloat = 100 - progress;
                if(remainingMinutesFloat >= 0 && remainingMinutesFloat <= 100) {
                    int remainingSeconds = (int)(stage.getPendingStage().getSecondsToComplete() * (remainingMinutesFloat / 100));
                    String text = ABOTextUtils.secondsToString(context, remainingSeconds);
                    String left = context.getResources().getString(R.string.play_and_earn_left);
                    holder.tvProgressText.setText(text + " " + left);
                    holder.tvProgressText.setVisibility(View.VISIBLE);
                } else {
                    holder.tvProgressText.setVisibility(View.GONE);
                }
            }
        }

        // Play is wired for every stage row, locked or not; what a locked play does is up to the
        // listener.
        holder.fabPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPlayClickListener(stage);
            }
        });

    }

    private void configureCompletedStageView(final CompletedStageViewHolder holder, final int position) {
        // Only reached for COMPLETED_STAGE_TYPE, where the stage had no pending stage.
        final StatusStage stage = (StatusStage) this.items.get(position);

        Picasso.with(context).load(stage.getIcon()).transform(new CircleTransform()).into(holder.ivIcon);
        holder.tvTitle.setText(stage.getTitle());

        //Set total earnings text
        String credits = context.getResources().getString(R.string.play_and_earn_total_earnings_credits, stage.getTotalCredits());
        // The text holds two lines, the completion message and then the total-earnings label with
        // credits; only the credits part is bolded, found with indexOf.
        String text = context.getResources().getString(R.string.play_and_earn_all_stages_completed) + "\n" + context.getResources().getString(R.string.play_and_earn_total_earnings) + " " + credits;

        StyleSpan stBold = new StyleSpan(android.graphics.Typeface.BOLD);

        Spannable sb = new SpannableString(text);
        sb.setSpan(stBold, text.indexOf(credits), text.indexOf(credits) + credits.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.tvDescription.setText(sb);

        holder.fabPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPlayClickListener(stage);
            }
        });

    }

    /**
     * Looks up the stage's bundle id in the JSON stored under PLAY_EARN_KEY and returns 0 when the
     * preference is absent, the bundle id has no entry (getJSONObject throws JSONException, logged
     * here), there is no pending stage, its seconds to complete are 0, or the extra-time key is
     * missing.
     */
    private float getPercentageCompleted(StatusStage stage) {
        float percentage = 0;
        SharedPreferences sharedpreferences = context.getSharedPreferences(context.getString(R.string.shared_prefs), Context.MODE_PRIVATE);
        String stringPreference = sharedpreferences.getString(Constants.PLAY_EARN_KEY, null);
        if (stringPreference != null) {
            try {
                JSONObject jObj = new JSONObject(stringPreference);
                JSONObject objElement = jObj.getJSONObject(stage.getBundleId());
                if (objElement != null && stage.getPendingStage() != null && stage.getPendingStage().getSecondsToComplete() != 0) {
                    if (objElement.has(Constants.PLAY_EARN_EXTRA_TIME_KEY)) {
                        // The stored value is in milliseconds and is cut to whole seconds first:
                        // 90000 ms gives 90 s, times 100 is 9000, over 300 seconds to complete
                        // gives 30.
                        percentage = ((objElement.getLong(Constants.PLAY_EARN_EXTRA_TIME_KEY) / 1000) * 100) / stage.getPendingStage().getSecondsToComplete();
                    }
                }
            } catch (JSONException e) {
                ABOLog.e(TAG, "Error obtaining progress" + e.getLocalizedMessage());
            }
        }
        return percentage;
    }

    private void configureOfferView(OfferViewHolder holder, final int finalPos) {
        final Offer offer = (Offer) this.items.get(finalPos);

        Picasso.with(context).load(offer.getIcon()).into(holder.ivOffer);

        holder.tvTitle.setText(offer.getTitle());
        holder.tvDescription.setText(offer.getRequiredActions());

        holder.tvInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onInstallClickListener(offer);
            }
        });

        // Star views in display order, so the first N can be lit by index.
        ArrayList<ImageView> ivList = new ArrayList<>();
        ivList.add(holder.ivPotentialEarning1);
        ivList.add(holder.ivPotentialEarning2);
        ivList.add(holder.ivPotentialEarning3);
        ivList.add(holder.ivPotentialEarning4);
        ivList.add(holder.ivPotentialEarning5);

        int stars = offer.getStars();
        // Offers with more stars than the maximum are clamped, so the lighting loop stays within
        // the list.
        if(stars > Constants.MAX_POTENTIAL_EARNINGS) {
            stars = Constants.MAX_POTENTIAL_EARNINGS;
        }

        holder.llPotentialEarnings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPotentialEarningsClickListener(finalPos);
            }
        });

        // The invalid-id check runs after clamping and hides the whole star strip, including its
        // click target.
        if(stars == Constants.POTENTIAL_EARNINGS_INVALID_ID) {
            holder.llPotentialEarnings.setVisibility(View.GONE);
        } else {
            holder.llPotentialEarnings.setVisibility(View.VISIBLE);
            //Set inactive stars
            for (int i = 0; i < ivList.size(); i++) {
                Picasso.with(context).load(R.drawable.icn_playearn_earning_inactive).into(ivList.get(i));
            }

            //Set active stars
            for (int i = 0; i < stars; i++) {
                Picasso.with(context).load(R.drawable.icn_playearn_earning_active).into(ivList.get(i));
            }
        }

        // The play button appears only when the offer has a video address; playback opens
        // VideoActivity directly rather than through the listener.
        if(offer.getVideoUrl() == null) {
            holder.ivVideoPlay.setVisibility(View.GONE);
        } else {
            holder.ivVideoPlay.setVisibility(View.VISIBLE);
            holder.ivVideoPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, VideoActivity.class);
                    intent.putExtra(VideoActivity.ARG_VIDEO_URL, offer.getVideoUrl());
                    context.startActivity(intent);
                }
            });
        }
    }

    private void configureTitleView(TitleViewHolder holder, int position) {
        // Title rows are plain String elements shown as is.
        String title = (String) this.items.get(position);
        holder.tvTitle.setText(title);
    }

    /**
     * Separator rows have nothing to bind; the inflated layout is shown unchanged.
     */
    private void configureSeparatorView(SeparatorViewHolder holder, int position) {
    }

    private void configureBubbleView(BubbleViewHolder holder) {
        // The info icon on the bubble row is forwarded to the listener with no row data.
        holder.ivPlayEarnBubbleInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onInfoClickListener();
            }
        });
    }

    private void configureInfoView(InfoViewHolder holder) {
        String stringInfo = context.getResources().getString(R.string.info);
        String text = context.getResources().getString(R.string.complete_stages);

        Spannable sbInfo = new SpannableString(stringInfo);
        StyleSpan stBold = new StyleSpan(android.graphics.Typeface.BOLD);
        sbInfo.setSpan(stBold, 0, sbInfo.length(), 0);

        // Clearing first matters because the text is built by appending the bold label, a space
        // and the plain text; a recycled row would otherwise repeat it.
        holder.tvInfo.setText("");
        holder.tvInfo.append(sbInfo);
        holder.tvInfo.append(" ");
        holder.tvInfo.append(text);
    }

    private void configureHeaderView(HeaderViewHolder holder) {
        if (ahuBannerUrl != null && ahuBannerUrl.length() > 0)
            Picasso.with(context).load(ahuBannerUrl).into(holder.bannerImageView);
    }

    public void updateItems(ArrayList<Object> items) {
        // Stores the caller's list itself, unlike the constructor which copies, so later changes
        // to that list need another notify call; timers already running continue until they finish
        // or the adapter detaches.
        this.items = items;
        this.notifyDataSetChanged();
    }

    /**
     * Besides its views, the holder owns the countdown timer and the green span that binding and
     * each tick share, and both survive recycling until the next bind replaces them.
     */
    private class StageViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle;
        private TextView tvTotalUsersCredits;
        private TextView tvPlayText;
        private TextView tvEarnText;
        private TextView tvStageText;
        private TextView tvStageNumber;
        private TextView tvAvailable;
        private ImageView ivProgress;
        private ImageView ivProgressBackground;
        private TextView tvProgressText;
        private FrameLayout flProgress;
        private CountDownTimer timer;
        private ImageView ivIcon;
        private FloatingActionButton fabPlay;
        private ImageView ivLockedInfo;
        private ForegroundColorSpan greenSpan;

        private StageViewHolder(View itemView) {
            super(itemView);
            ivIcon = (ImageView) itemView.findViewById(R.id.iv_play_and_earn_stage_image);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_play_and_earn_stage_title);
            tvTotalUsersCredits = (TextView) itemView.findViewById(R.id.tv_play_and_earn_stage_total_users_credits);
            tvPlayText = (TextView) itemView.findViewById(R.id.tv_play_and_earn_stage_play);
            tvEarnText = (TextView) itemView.findViewById(R.id.tv_play_and_earn_stage_earn);
            tvStageText = (TextView) itemView.findViewById(R.id.tv_play_and_earn_stage_text);
            tvStageNumber = (TextView) itemView.findViewById(R.id.tv_play_and_earn_stage_number);
            ivProgress = (ImageView) itemView.findViewById(R.id.iv_play_and_earn_progress_green);
            ivProgressBackground = (ImageView) itemView.findViewById(R.id.iv_play_and_earn_progress_background);
            tvProgressText = (TextView) itemView.findViewById(R.id.tv_play_and_earn_progress);
            flProgress = (FrameLayout) itemView.findViewById(R.id.fl_play_and_earn_progress);
            fabPlay = (FloatingActionButton) itemView.findViewById(R.id.fab_play);
            ivLockedInfo = (ImageView) itemView.findViewById(R.id.iv_play_and_earn_info_icon);
            tvAvailable = (TextView) itemView.findViewById(R.id.tv_play_and_earn_available);
        }

        /**
         * Negative seconds leave the text as it was. The green span starts just after the first
         * colon; with no colon indexOf gives -1, so the span starts at 0 and the whole string
         * turns green.
         */
        public void updateRemainingTime(int currentStage, int remainingSeconds) {
            if (remainingSeconds < 0) return;
            String textAvailableIn = context.getString(R.string.play_earn_available_in, currentStage, ABOTextUtils.secondsToHoursString(context, remainingSeconds));
            Spannable sbAvailableIn = new SpannableString(textAvailableIn);
            sbAvailableIn.setSpan(greenSpan, textAvailableIn.indexOf(":") + 1, textAvailableIn.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvAvailable.setText(sbAvailableIn);
        }
    }

    /**
     * Holder for a stage with no pending stage: icon, title, earnings summary and play button.
     */
    private class CompletedStageViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivIcon;
        private TextView tvTitle;
        private TextView tvDescription;
        private FloatingActionButton fabPlay;

        private CompletedStageViewHolder(View itemView) {
            super(itemView);
            ivIcon = (ImageView) itemView.findViewById(R.id.iv_play_and_earn_stage_image);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_play_and_earn_stage_title);
            tvDescription = (TextView) itemView.findViewById(R.id.tv_play_and_earn_stage_description);
            fabPlay = (FloatingActionButton) itemView.findViewById(R.id.fab_play);
        }
    }

    /**
     * Holder for an offer row, including the five potential-earning star slots that
     * configureOfferView fills in order.
     */
    private class OfferViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle;
        private TextView tvDescription;
        private TextView tvInstall;
        private ImageView ivOffer;
        private ImageView ivVideoPlay;
        private LinearLayout llPotentialEarnings;
        private ImageView ivPotentialEarning1;
        private ImageView ivPotentialEarning2;
        private ImageView ivPotentialEarning3;
        private ImageView ivPotentialEarning4;
        private ImageView ivPotentialEarning5;

        private OfferViewHolder(View v) {
            super(v);
            ivOffer = (ImageView) v.findViewById(R.id.playearn_video);
            ivVideoPlay = (ImageView) v.findViewById(R.id.iv_playearn_video_start);
            tvTitle = (TextView) v.findViewById(R.id.tv_play_and_earn_offer_title);
            tvDescription = (TextView) v.findViewById(R.id.tv_play_and_earn_offer_description);
            tvInstall = (TextView) v.findViewById(R.id.playearn_install);
            llPotentialEarnings = (LinearLayout) v.findViewById(R.id.ll_earning_potential);
            ivPotentialEarning1 = (ImageView) v.findViewById(R.id.iv_earning_potential_1);
            ivPotentialEarning2 = (ImageView) v.findViewById(R.id.iv_earning_potential_2);
            ivPotentialEarning3 = (ImageView) v.findViewById(R.id.iv_earning_potential_3);
            ivPotentialEarning4 = (ImageView) v.findViewById(R.id.iv_earning_potential_4);
            ivPotentialEarning5 = (ImageView) v.findViewById(R.id.iv_earning_potential_5);
        }
    }

    private class TitleViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle;

        private TitleViewHolder(View v) {
            super(v);
            tvTitle = (TextView) v.findViewById(R.id.tv_play_and_earn_title);
        }
    }

    private class SeparatorViewHolder extends RecyclerView.ViewHolder {
        //Nothing interesting here
        private SeparatorViewHolder(View v) {
            super(v);
        }
    }

    private class BubbleViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivPlayEarnBubbleInfo;

        private BubbleViewHolder(View v) {
            super(v);
            ivPlayEarnBubbleInfo = (ImageView) v.findViewById(R.id.playearn_info);
        }
    }

    private class InfoViewHolder extends RecyclerView.ViewHolder {
        private TextView tvInfo;

        private InfoViewHolder(View v) {
            super(v);
            tvInfo = (TextView) v.findViewById(R.id.tv_play_and_earn_info);
        }
    }

    /**
     * Shown as inflated; onBindViewHolder has no case for this type.
     */
    private class EmptyNewAppsViewHolder extends RecyclerView.ViewHolder {
        private EmptyNewAppsViewHolder(View v) {
            super(v);
        }
    }

    /**
     * The click handler is attached once at creation because opening the banner target does not
     * depend on which position the row shows.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private ImageView bannerImageView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            bannerImageView = (ImageView) itemView.findViewById(R.id.bannerImageView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openAppHunter();
                }
            });
        }
    }

    /**
     * Launches the package named by apphunter_package_name when it is installed, otherwise opens
     * its store page through a market URI, and shows a short toast if no activity can handle that
     * URI.
     */
    private void openAppHunter() {
        if (ABOShareActions.appInstalledOrNot(context,context.getString(R.string.apphunter_package_name)))
        {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getString(R.string.apphunter_package_name));
            context.startActivity( launchIntent );
        }
        else {
            Uri uri = Uri.parse("market://details?id=" + context.getString(R.string.apphunter_package_name));
            try {
                Intent appHuntIntent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(appHuntIntent);
            }
            catch (ActivityNotFoundException e) {
                Toast.makeText(context, context.getString(R.string.apphunter_not_found), Toast.LENGTH_SHORT).show();
            }
        }
    }
}

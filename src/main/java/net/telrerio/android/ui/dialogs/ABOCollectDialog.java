/*
 * Shows the reward dialog after an offer is collected or a video is watched, optionally with an
 * animated shamrock for a lucky reward. It reports the Collect tap to analytics and to a callback
 * before closing. The full newInstance packs the offer, the video flag, the video points and the
 * shamrock flag into the arguments. onCreateView picks the texts from these, schedules the
 * shamrock animation, and builds the click handler that logs, calls the static callback and
 * dismisses. onCreate and onViewCreated shape the window as a frameless, transparent, full-screen
 * dialog.
 */
package net.telrerio.android.ui.dialogs;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.swrve.sdk.SwrveSDK;

import java.util.HashMap;
import java.util.Map;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.R;
import net.telrerio.android.model.Offer;
import net.telrerio.android.ui.common.CollectionUtils;
import net.telrerio.android.ui.common.Constants;

public class ABOCollectDialog extends DialogFragment {

    public static String ARG_OFFER = "argOffer";
    public static String ARG_IS_AFTER_VIDEO = "isAfterVideo";
    public static String ARG_SHOW_SHAMROCK = "showShamrock";
    public static String ARG_VIDEO_POINTS = "videoPoints";

    /**
     * Public and static, shared by all instances. Each newInstance call overwrites it, so the
     * dialog built last decides which callback fires.
     */
    public static CollectDialogCallback mClickListener;

    public static ABOCollectDialog newInstance(Offer offer, boolean isAfterVideo, int videoPoints, boolean showShamrock, CollectDialogCallback listener) {
        ABOCollectDialog f = new ABOCollectDialog();

        Bundle args = new Bundle();
        args.putSerializable(ARG_OFFER, offer);
        args.putBoolean(ARG_IS_AFTER_VIDEO, isAfterVideo);
        args.putBoolean(ARG_SHOW_SHAMROCK, showShamrock);
        args.putInt(ARG_VIDEO_POINTS, videoPoints);
        f.setArguments(args);

        mClickListener = listener;

        return f;
    }

    /**
     * Stores only the listener and sets no arguments bundle, unlike the other factory.
     */
    public static ABOCollectDialog newInstance(CollectDialogCallback listener) {
        ABOCollectDialog f = new ABOCollectDialog();
        mClickListener = listener;

        return f;
    }

    private static Tracker mTracker;

    TextView tvTitle;
    TextView tvCredits;
    TextView tvTextOffer;
    TextView tvTextOfferSufix;
    TextView tvText;
    TextView btnCollect;

    Offer mOffer;

    int mVideoPoints;


    public ABOCollectDialog() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.dialog_collect, container);

        final Resources res = getActivity().getResources();
        tvTitle = (TextView) root.findViewById(R.id.tv_collect_title);
        tvCredits = (TextView) root.findViewById(R.id.tv_collect_credits);
        tvText = (TextView) root.findViewById(R.id.tv_collect_text);
        tvTextOffer = (TextView) root.findViewById(R.id.tv_collect_text_offer);
        tvTextOfferSufix = (TextView) root.findViewById(R.id.tv_collect_text_offer_sufix);
        btnCollect = (Button) root.findViewById(R.id.btn_collect);

        final Bundle args = getArguments();
        mTracker = ((DroidBountyApplication) getActivity().getApplication()).getDefaultTracker();
        mOffer = (Offer) args.getSerializable(ARG_OFFER);
        final boolean isAfterVideo = args.getBoolean(ARG_IS_AFTER_VIDEO);
        final boolean showShamrock = args.getBoolean(ARG_SHOW_SHAMROCK);

        // The video case wins over the offer case. For example, isAfterVideo true with an offer
        // present shows the video title, text and points, and hides both offer lines. When
        // isAfterVideo is false and no offer was passed, neither branch runs and the layout's own
        // default texts stay.
        if (isAfterVideo) {
            tvTitle.setText(res.getString(R.string.dialog_title_video_after));
            tvText.setText(res.getString(R.string.dialog_text_video_after));
            tvCredits.setText(String.valueOf(args.getInt(ARG_VIDEO_POINTS))); // Video points here
            tvTextOffer.setVisibility(View.GONE);
            tvTextOfferSufix.setVisibility(View.GONE);
        }
        /* Normal Offer */
        else if (mOffer != null && !isAfterVideo) {
            tvTitle.setText(CollectionUtils.getRandomCollectString());
            tvTextOffer.setText(mOffer.getTitle());
            tvTextOffer.setVisibility(View.VISIBLE);
            tvTextOfferSufix.setVisibility(View.VISIBLE);
            tvText.setText(getString(R.string.dialog_collect_text));
            tvCredits.setText(String.valueOf(mOffer.getCredits()));
        }

        // Looked up outside the if because the later shamrock-and-video block also hides it.
        final TextView tvShamrockExtra = (TextView) root.findViewById(R.id.tv_shamrock_extra);
        if (showShamrock) {
            tvShamrockExtra.setVisibility(View.VISIBLE);
            final ImageView ivShamrock = (ImageView) root.findViewById(R.id.iv_shamrock);

            // scale the shamrock in after a short delay
            Handler mHandler = new Handler();
            // The Handler is bound to the looper of the thread running onCreateView, the main
            // thread. After 800 ms the hidden shamrock image is made visible and scaled in.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ivShamrock.setVisibility(View.VISIBLE);
                    scaleView(ivShamrock);
                }
            }, 800);
        }

        // Runs after the blocks above and overrides them. With both flags set, the extra shamrock
        // label is hidden again and the video text is replaced by HTML text ending in the bold
        // lucky-reward string. The shamrock image still animates in.
        if (showShamrock && isAfterVideo) {
            tvShamrockExtra.setVisibility(View.GONE);
            String reward = "<b>" + res.getString(R.string.lucky_reward) + "</b>";
            tvText.setText(Html.fromHtml(res.getString(R.string.dialog_text_video_after_no_exclamation) + " " + res.getString(R.string.lucky_reward_and_won) + " " + reward));
        }

        btnCollect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no callback, the tap skips analytics as well and only dismisses.
                if (mClickListener != null) {

                    if (mTracker != null) {
                        // Logging depends on how the video was opened. On-demand videos send only
                        // a Swrve event with the on-demand placement. Other videos send a Google
                        // Analytics event plus a Swrve event with the collection-screen placement.
                        // Offer collections (isAfterVideo false) log nothing, and both paths are
                        // skipped when the tracker is null.
                        if (isAfterVideo && DroidBountyApplication.isVideoOnDemand()) {
                            Map<String, String> data = new HashMap<>();
                            data.put(Constants.SWRVE_KEY_PLACEMENT, Constants.SWRVE_VALUE_VIDEO_ON_DEMAND);
                            SwrveSDK.event("VideoCollectClicked", data);
                        } else if (isAfterVideo && !DroidBountyApplication.isVideoOnDemand()) {
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("RewardedVideo")
                                    .setAction("VideoCollectClicked")
                                    .build());
                            Map<String, String> data = new HashMap<>();
                            data.put(Constants.SWRVE_KEY_PLACEMENT, Constants.SWRVE_VALUE_COLLECTION_SCREEN);
                            SwrveSDK.event("VideoCollectClicked", data);
                        }
                    }
                    // The callback runs before dismiss, while the dialog is still attached.
                    mClickListener.onCollectClickListener();
                }
                dismiss();
            }
        });

        return root;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the dialog is created, so the frameless style and theme apply to it.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
    }

    /**
     * Runs after onCreateView. It removes the title bar and makes the window background
     * transparent so only the layout draws. Outside taps do not close the dialog.
     */
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(false);
    }

    public interface CollectDialogCallback {
        public void onCollectClickListener();
    }

    /**
     * Loads the rotate_shamrock animation resource with the activity as context, so the fragment
     * must be attached when this is called.
     */
    public void startShamrockAnimation(ImageView shamrock) {
        Animation rotateShamrock = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_shamrock);
        shamrock.startAnimation(rotateShamrock);
    }

    /**
     * Grows the view from zero to full size around its centre over 600 ms. The pivot values
     * 0.5/0.5 relative to self mean a 100-pixel view grows outward from its 50,50 point.
     * setFillAfter keeps it at full size once the animation ends, instead of snapping back to
     * scale zero.
     */
    public void scaleView(View view) {
        view.setVisibility(View.VISIBLE);
        ScaleAnimation scale = new ScaleAnimation(0.f,1.f,0.f,1.f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(600);
        scale.setFillAfter(true);
        view.startAnimation(scale);
    }
}

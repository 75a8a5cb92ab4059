/*
 * Offers a rewarded video in a frameless dialog. When no video was passed, it shows a no-videos
 * message with retry and go-back labels instead. newInstance puts the video into the arguments and
 * the callback on the instance. onCreateView reads the video back, logs a shown event to the
 * application's analytics tracker and to Swrve, and wires both buttons to report the choice to the
 * callback and then dismiss.
 */
package net.telrerio.android.ui.dialogs;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.swrve.sdk.SwrveSDK;

import java.util.HashMap;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.R;
import net.telrerio.android.model.RewardedVideo;
import net.telrerio.android.ui.common.Constants;

public class ABOVideoDialog extends DialogFragment {

    /**
     * The tracker is static and shared by every instance. The callback belongs to the instance
     * that newInstance made for it.
     */
    private static Tracker mTracker;
    /**
     * Not saved in the arguments, so it lives only as long as this instance.
     */
    public VideoDialogCallback mClickListener;
    public static String ARG_VIDEO = "argVideo";
    RewardedVideo mRewardedVideo;
    TextView tvTitle;
    TextView tvText;
    TextView tvWatchVideoCredits;
    Button btnWatchVideo;
    Button btnMaybeAnotherTime;

    /**
     * Public and without arguments, so the framework can recreate the fragment from its arguments.
     */
    public ABOVideoDialog(){

    }

    public static ABOVideoDialog newInstance(RewardedVideo REWARDED_VIDEO, VideoDialogCallback videoDialogCallback){
        ABOVideoDialog videoDialog = new ABOVideoDialog();
        Bundle args = new Bundle();
        // The video may be null; onCreateView then shows the no-videos state.
        args.putSerializable(ARG_VIDEO, REWARDED_VIDEO);

        videoDialog.setArguments(args);
        videoDialog.mClickListener = videoDialogCallback;
        return videoDialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_video, container);
        tvTitle = (TextView) view.findViewById(R.id.tv_video_title);
        tvText = (TextView) view.findViewById(R.id.tv_video_text);
        btnWatchVideo = (Button) view.findViewById(R.id.btn_watch_video);
        tvWatchVideoCredits = (TextView) view.findViewById(R.id.tv_video_watch_video_credits);
        btnMaybeAnotherTime = (Button) view.findViewById(R.id.btn_maybe_another_time);
        Resources resources = getActivity().getResources();

        mRewardedVideo = (RewardedVideo) getArguments().getSerializable(ARG_VIDEO);
        // Fetched again on each view creation. The Swrve event below is sent only when this
        // tracker is non-null.
        mTracker = ((DroidBountyApplication) getActivity().getApplication()).getDefaultTracker();
        if(mTracker != null){
            mTracker.send(new HitBuilders.EventBuilder("RewardedVideo", "VideoDisplayShown").build());
            HashMap<String, String> eventValues = new HashMap<>();
            eventValues.put(Constants.SWRVE_KEY_PLACEMENT, Constants.SWRVE_VALUE_COLLECTION_SCREEN);
            SwrveSDK.event("VideoDisplayShown", eventValues);
        }
        if(mRewardedVideo != null){
            // The reward map's one-time-credits value is cast to String and given a plus sign, so
            // "25" shows as "+25".
            tvWatchVideoCredits.setText("+" + (String) mRewardedVideo.getReward().get(Constants.PARAM_ONE_TIME_CREDITS));
        }else{
            // INVISIBLE keeps the credits line's space, so the rest of the layout does not shift.
            tvWatchVideoCredits.setVisibility(View.INVISIBLE);
            btnWatchVideo.setText(resources.getString(R.string.video_try_again));
            btnMaybeAnotherTime.setText(resources.getString(R.string.video_go_back));
            tvTitle.setText(resources.getString(R.string.video_oops));
            tvText.setText(resources.getString(R.string.video_no_videos_available));
        }


        btnWatchVideo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // With no callback, as in a dialog the system restored in a new process, this
                // button only closes the dialog. In the no-video state it still calls
                // onWatchVideoListener, though it is labelled video_try_again.
                if(mClickListener != null){
                    if(mTracker != null){
                        mTracker.send(new HitBuilders.EventBuilder("RewardedVideo", "RewardedVideo_WatchVideo").build());
                        HashMap<String, String> eventValues = new HashMap<>();
                        eventValues.put(Constants.SWRVE_KEY_PLACEMENT, Constants.SWRVE_VALUE_COLLECTION_SCREEN);
                        SwrveSDK.event("RewardedVideo_WatchVideo", eventValues);
                    }

                    mClickListener.onWatchVideoListener();
                }
                ABOVideoDialog.this.dismiss();

            }
        });

        btnMaybeAnotherTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if(mClickListener != null){
                    if(mTracker != null){
                        // Unlike the watch button, this choice is logged only to the tracker, with
                        // no Swrve event.
                        mTracker.send(new HitBuilders.EventBuilder("RewardedVideo", "RewardedVideo_MaybeAnotherTime").build());
                    }
                    mClickListener.onMaybeAnotherTimeListener();
                }
                ABOVideoDialog.this.dismiss();

            }
        });
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the dialog is created, so the frameless style and theme apply to it.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Only the two buttons or Back close it.
        getDialog().setCanceledOnTouchOutside(false);
    }

    /**
     * Both methods run just before the dialog dismisses itself, and only when a callback was
     * given.
     */
    public interface VideoDialogCallback {
        void onWatchVideoListener();
        void onMaybeAnotherTimeListener();
    }


}

/*
 * Shows a frameless prompt near the top of the screen, pushed down by a spacer view so that its
 * content starts at a vertical position the caller passes to newInstance. onCreateView sizes that
 * spacer from the position plus the activity's title-bar height. It also records in shared
 * preferences that the prompt has been shown and starts a five-second timer that dismisses it. A
 * tap anywhere on the view dismisses it early, and onStop cancels the timer for good.
 */
package net.telrerio.android.ui.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import net.telrerio.android.R;
import net.telrerio.android.ui.common.Constants;

public class ABONewVideoDialog extends DialogFragment {
    /**
     * Static, so the most recent newInstance call sets these for every instance. The view reads
     * its own activity, and the context is released when the dialog is destroyed.
     */
    public static int mLocation;
    public static Context mContext;
    private CountDownTimer timer;


    public static ABONewVideoDialog newInstance(Context context, int location){
        ABONewVideoDialog dialog = new ABONewVideoDialog();

        mLocation = location;
        mContext = context;

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.dialog_new_video, container);

        getActivity().getResources();

        final View viewPaddingTop = view.findViewById(R.id.view_padding_top);

        // The title-bar height is the content view's top minus the status-bar height taken from
        // the visible display frame: with r.top 72 and a content top of 168, it is 96.
        Rect r = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(r);
        int statusBarHeight = r.top;
        int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        int titleBarHeight = contentViewTop - statusBarHeight;

        DisplayMetrics outMetrics = new DisplayMetrics ();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        SharedPreferences sharedPref = getActivity().getSharedPreferences(getString(R.string.shared_prefs), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Stored as soon as the view is built, so the flag is true even if the prompt is closed at
        // once.
        editor.putBoolean(Constants.PREF_HAS_SHOWN_VOD_NEW_VIDEO_DIALOG, true);
        editor.commit();

        ViewGroup.LayoutParams params = viewPaddingTop.getLayoutParams();
        // Spacer height in pixels: an mLocation of 300 with a 96-pixel title bar gives 396, and
        // the spacer spans the full display width.
        params.height = mLocation + titleBarHeight;
        params.width = outMetrics.widthPixels;
        viewPaddingTop.setLayoutParams(params);

        // Started immediately in onCreateView. onFinish clears the field and dismisses only while
        // the fragment is visible and attached.
        timer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                timer = null;
                if(ABONewVideoDialog.this.isVisible() && getActivity() != null){
                    ABONewVideoDialog.this.dismiss();
                }
            }
        };
        timer.start();

        // The whole layout, spacer included, is the tap target, so a tap in the spacer area above
        // the content also closes the prompt.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ABONewVideoDialog.this.dismiss();
                if(timer != null){
                    timer.cancel();
                    timer = null;
                }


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

        // Top gravity is what makes the spacer height act as a vertical offset from the top of the
        // window.
        getDialog().getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }


    @Override
    public void onStart() {
        super.onStart();

        Window window = getDialog().getWindow();

        WindowManager.LayoutParams wlp = window.getAttributes();
        // A zero dim amount with FLAG_DIM_BEHIND keeps the screen behind undimmed.
        wlp.dimAmount = 0.0f;

        wlp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

    }

    @Override
    public void onStop() {
        // The field is also nulled and nothing starts the timer again, so after a stop the prompt
        // stays until it is tapped.
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        mContext = null;
        super.onDestroy();
    }
}

/*
 * Shows the offer wall's welcome message with a got-it button. The button records in shared
 * preferences that the welcome was shown, calls the listener given to newInstance, and closes the
 * dialog. The listener is kept in a static field, so the last newInstance call decides which
 * listener is called.
 */
package net.telrerio.android.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.telrerio.android.R;
import net.telrerio.android.ui.base.ABOBaseDialog;
import net.telrerio.android.ui.common.Constants;

/**
 * Introduces the partner offer wall the first time it is opened; its got-it opens the wall.
 */
public class ABOFyberSDKWelcomeDialog extends ABOBaseDialog {

    /**
     * Shared by all instances and read without a null check, so newInstance must run before got-it
     * can be clicked.
     */
    private static GotItListener mListener;

    public interface GotItListener {
        void onGotItClicked();
    }

    public static ABOFyberSDKWelcomeDialog newInstance(GotItListener listener) {
        mListener = listener;
        return new ABOFyberSDKWelcomeDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateMessageDialog(inflater, container, R.string.offer_list_fyber_title, R.string.fyber_welcome_message);
        button(view, R.id.dialog_positive, R.string.got_it, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply stores the flag in memory at once and writes it to disk in the background,
                // before the listener runs.
                getActivity().getSharedPreferences(getString(R.string.shared_prefs), Context.MODE_PRIVATE).edit()
                        .putBoolean(Constants.PREF_HAS_SHOWN_FYBER_SDK_WELCOME, true).apply();
                mListener.onGotItClicked();
                dismiss();
            }
        });
        return view;
    }
}

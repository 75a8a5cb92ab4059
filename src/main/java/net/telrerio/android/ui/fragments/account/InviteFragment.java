/*
 * Lets the user submit an invite code and reports the result that comes back from a shared invite
 * manager. onCreateView registers this fragment as the manager's callback. onViewCreated then
 * fills the list with row markers, and the list's adapter also receives this fragment.
 * sendInviteCode checks the typed code, sends it and opens a progress dialog, which either
 * callback closes. On success a custom snackbar is shown, and it asks MainActivity to refresh user
 * data; on failure an alert shows the manager's message.
 */
package net.telrerio.android.ui.fragments.account;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.MainActivity;
import net.telrerio.android.R;
import net.telrerio.android.adapter.InviteListAdapter;
import net.telrerio.android.net.managers.ABOInviteManager;
import net.telrerio.android.ui.base.BaseFragment;
import net.telrerio.android.ui.common.ABOLog;
import net.telrerio.android.ui.common.NpaLinearLayoutManager;
import net.telrerio.android.ui.dialogs.MyProgressDialog;

public class InviteFragment extends BaseFragment implements ABOInviteManager.PostInviteCallback {
    final String TAG = "InviteFragment";

    private InviteListAdapter inviteAdapter;

    private View rootView;

    /**
     * Kept from onCreateView so that the success callback can inflate the custom snackbar layout
     * later.
     */
    private LayoutInflater mInflater;
    private RecyclerView inviteLayout;
    private MyProgressDialog myProgressDialog;
    private ABOInviteManager inviteManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_invite, container, false);

        mInflater = inflater;
        inviteManager = ABOInviteManager.getInstance(getActivity());
        // The manager is a shared instance, and registering this fragment routes post results to
        // onPostInviteSuccessCallback and onPostInviteFailedCallback.
        inviteManager.setInviteCallback(this);

        inviteLayout = (RecyclerView) rootView.findViewById(R.id.inviteListView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Row markers handed to the adapter: 1 is added only when an app user exists and
        // getInvitable() is true, and 2 is always added, so the list is either [1, 2] or [2].
        ArrayList<Integer> items = new ArrayList<>();
        if (DroidBountyApplication.getAppUser() != null && DroidBountyApplication.getAppUser().getInvitable()) {
            items.add(1);
        }
        items.add(2);

        inviteAdapter = new InviteListAdapter(getActivity(), items, this);

        inviteLayout.setAdapter(inviteAdapter);
        inviteLayout.setLayoutManager(new NpaLinearLayoutManager(getActivity()));
    }

    public void sendInviteCode(EditText inviteEditView) {
        final String code = inviteEditView.getText().toString();

        // Only a non-empty code made solely of ASCII letters and digits is sent; for example
        // "Ab12" goes out, while "" or "ab-12" shows the error dialog and sends nothing.
        if (!code.equalsIgnoreCase("") && code.matches("[a-zA-Z0-9]*")) {

            // The keyboard is hidden before the request goes out; a null service is tolerated.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(inviteEditView.getWindowToken(), 0);
            }

            this.sendInviteRequest(code);

            // A new dialog is created only when none is already showing and the activity is still
            // alive, so repeated taps do not stack dialogs; each result callback dismisses it.
            if ((myProgressDialog == null || !myProgressDialog.isShowing()) && getActivity() != null && !getActivity().isFinishing()) {
                myProgressDialog = MyProgressDialog.show(getActivity(), "", "");
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog);
            builder.setTitle("Error");
            builder.setMessage(getString(R.string.invite_invalid_code));
            builder.setNegativeButton("OK", null);
            builder.show();
        }
    }

    /**
     * Only forwards the code; the outcome is reported to the callback methods registered in
     * onCreateView.
     */
    public void sendInviteRequest(String code) {
        inviteManager.postInvitation(code);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the rows each time the screen returns while an app user exists; any exception
        // is logged and swallowed so resuming carries on.
        try {
            if (DroidBountyApplication.getAppUser() != null)
                inviteAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            ABOLog.w(TAG, "Error getting invite code, \n");
            e.printStackTrace();
        }
    }

    @Override
    public void onPostInviteSuccessCallback() {
        // Closes the dialog opened by sendInviteCode before any result UI appears.
        if (myProgressDialog != null && myProgressDialog.isShowing())
            myProgressDialog.dismiss();

        // The snackbar hangs off this fragment's view, so none is shown once the view is gone.
        if (getView() == null) {
            return;
        }
        final Snackbar snackbar = Snackbar.make(getView(), "", Snackbar.LENGTH_LONG);
        // The explicit 5000 ms replaces the LENGTH_LONG duration passed to make.
        snackbar.setDuration(5000);

        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        TextView textView = (TextView) snackbarLayout.findViewById(R.id.snackbar_text);
        // The snackbar's own text is hidden and the custom layout is inserted at index 0, so its
        // title, description and fixed "50" credits text show in its place.
        textView.setVisibility(View.INVISIBLE);
        snackbarLayout.setBackgroundColor(0xF23D3D3D);


        final View customSnackView = mInflater.inflate(R.layout.offer_snackbar, null);

        TextView main_text = (TextView) customSnackView.findViewById(R.id.titleTextView);
        main_text.setText(getString(R.string.success));

        TextView desc_text = (TextView) customSnackView.findViewById(R.id.descriptionTextView);
        desc_text.setText(getString(R.string.invite_success));

        TextView credits_text = (TextView) customSnackView.findViewById(R.id.creditsTextView);

        credits_text.setText("50");

        snackbarLayout.addView(customSnackView, 0);

        // Tapping closes the snackbar and asks the host to refresh user data; the cast requires
        // the host activity to be a MainActivity.
        snackbarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
                ((MainActivity) getActivity()).updateUserData();
            }
        });

        snackbar.show();

        snackbar.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);

                // The refresh is skipped once the fragment is detached, and otherwise it is posted
                // to the UI thread.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity) getActivity()).updateUserData();
                        }
                    });
                }
            }
        });

    }

    @Override
    public void onPostInviteFailedCallback(String msg) {
        if (myProgressDialog != null && myProgressDialog.isShowing())
            myProgressDialog.dismiss();
        ABOLog.w(TAG, "onPostInviteFailedCallback()");
        // Nothing is shown once the user has left the screen.
        if (getActivity() == null) {
            return;
        }

        // The manager's message is shown as is, in the same alert style used for an invalid code.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog);
        builder.setTitle("Error");
        builder.setMessage(msg);
        builder.setNegativeButton("OK", null);
        builder.show();
    }

    public void scrollUp() {
        if (inviteLayout != null) {
            // Posting defers the scroll until the view's queued work has run, so it takes effect
            // after any pending layout.
            inviteLayout.post(new Runnable() {
                @Override
                public void run() {
                    inviteLayout.scrollToPosition(0);
                }
            });
        }
    }

    /**
     * Does nothing until onViewCreated has created the adapter.
     */
    public void updateInviteList() {
        if(inviteAdapter != null) {
            inviteAdapter.notifyDataSetChanged();
        }
    }
}

/*
 * Abstract base for the app's support fragments. It offers toast helpers that do nothing while the
 * fragment has no activity, and it fills an optional footer with the app's version text once the
 * view exists. It also reports each fragment start and stop to the New Relic application state
 * monitor as an activity start and stop, so these calls come in pairs over the lifecycle.
 */
package net.telrerio.android.ui.base;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import net.telrerio.android.R;
import net.telrerio.android.ui.common.ABOLog;

@Instrumented
public abstract class BaseFragment extends Fragment implements TraceFieldInterface {

    private final String TAG = "BaseFragment";

    private RelativeLayout footerLayout;

    /**
     * Without the activity check, a detached fragment would have no context for the toast.
     */
    public void showErrorMessage(int messageId) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), messageId, Toast.LENGTH_SHORT).show();
        }
    }

    public void showErrorMessage(String message) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This is an empty hook that subclasses may override to refresh their content.
     */
    public void updateContent() {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        footerLayout = (RelativeLayout) view.findViewById(R.id.footer);
        // Layouts without an element of id footer skip the version text entirely.
        if (footerLayout != null) {
            TextView tvAbo = (TextView) footerLayout.findViewById(R.id.abo_text);
            try {
                PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                // The version name and the version code, as a string, fill the two arguments of
                // the footer_text format.
                tvAbo.setText(getString(R.string.footer_text, pinfo.versionName, String.valueOf(pinfo.versionCode)));
            } catch (PackageManager.NameNotFoundException e) {
                // If the lookup fails, the footer text keeps whatever the layout gave it.
                ABOLog.e(TAG, "Error obtaining version name");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}

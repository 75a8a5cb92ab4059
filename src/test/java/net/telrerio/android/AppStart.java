/*
 * Launches the app from its launcher intent and, if the tap system property names a view id, taps
 * that view on the splash screen. It then waits out one five-second window and prints the screen's
 * class name and visible texts, then those of each dialog fragment that is showing. If the splash
 * screen has finished and started another activity, followToMain builds that activity. Otherwise
 * the splash screen itself is reported.
 */
package net.telrerio.android;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): opens the launcher against the backend stand-in, lets the screen
 * settle and prints its visible texts, following into MainActivity once sign-in is done. With
 * -Dtap=ID it first taps the view of that id, as a user would.
 */
public class AppStart extends AppTestCase {

    @Test
    public void start() {
        SplashActivity splash = launch();
        String tap = System.getProperty("tap");
        if (tap != null && !tap.isEmpty()) {
            // The property is looked up as an id resource entry name in the app's own package, so
            // it must name a view on the splash layout.
            splash.findViewById(splash.getResources().getIdentifier(tap, "id", splash.getPackageName())).performClick();
        }
        // Both waits share one deadline. The first ends early once the splash screen finishes, and
        // the second always runs out whatever remains of the five seconds, so late replies can
        // still draw.
        long end = System.currentTimeMillis() + 5000;
        waitFor(() -> splash.isFinishing() || System.currentTimeMillis() > end);
        // peekNextStartedActivity leaves the started intent in place, so followToMain can still
        // take it with getNextStartedActivity.
        Activity screen = splash.isFinishing() && shadowOf(splash).peekNextStartedActivity() != null ? followToMain(splash) : splash;
        waitFor(() -> System.currentTimeMillis() > end);
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        // The cast requires the reported screen to be a FragmentActivity, and the splash screen is
        // treated as one as well.
        for (Fragment fragment : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                System.out.println("== " + fragment.getClass().getSimpleName());
                print(((DialogFragment) fragment).getDialog().getWindow().getDecorView());
            }
        }
    }

    private void print(View view) {
        // isShown is false when this view or any of its ancestors is hidden or detached, so a
        // hidden subtree is skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

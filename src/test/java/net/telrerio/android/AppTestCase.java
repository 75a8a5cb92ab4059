package net.telrerio.android;

import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import net.telrerio.android.model.Offer;
import net.telrerio.android.net.VolleyHelper;
import net.telrerio.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test is a fresh start of the app's process against the running backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected BackendServer server;
    protected ActivityController<MainActivity> mainController;

    @Before
    public void startProcess() throws Exception {
        endProcess();
        server = BackendServer.start();
        // A new process has no singletons and no static state left from an earlier one.
        String managers = "net.telrerio.android.net.managers.ABO";
        clearStatics(managers + "UserManager", managers + "VersionManager", managers + "CountriesManager",
                managers + "ContestManager", managers + "EventsManager", managers + "CardManager", managers + "InviteManager", managers + "OffersManager", managers + "RewardedVideoManager", managers + "GiftBoxManager", managers + "ConditionalBonusManager", managers + "CampaignManager", "net.telrerio.android.ui.fragments.TargetsFragment", "com.facebook.AccessToken",
                VolleyHelper.class.getName(), DroidBountyApplication.class.getName());
    }

    private static void clearStatics(String... names) throws ReflectiveOperationException {
        for (String name : names) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    if (field.get(null) instanceof Collection) {
                        ((Collection<?>) field.get(null)).clear();
                    } else if (field.getType() == boolean.class) {
                        field.setBoolean(null, false);
                    } else if (!field.getType().isPrimitive() && field.getType() != String.class) {
                        field.set(null, null);
                    }
                }
            }
        }
    }

    /**
     * The system ends the process behind the main screen and restores the screen with its dialog in
     * a new one, where the dialog's class has no static state yet.
     */
    protected MainActivity restoreMainInNewProcess(Class<?> dialog) throws Exception {
        Bundle saved = new Bundle();
        mainController.saveInstanceState(saved).pause().stop().destroy();
        clearStatics(dialog.getName());
        mainController = Robolectric.buildActivity(MainActivity.class, mainController.getIntent()).setup(saved);
        return mainController.get();
    }

    /** The process ends: its requests in flight are dropped, so none answers into the next test. */
    @After
    public void endProcess() throws Exception {
        RequestQueue requestQueue = requestQueue();
        if (requestQueue != null) {
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            requestQueue.stop();
        }
    }

    private static RequestQueue requestQueue() throws ReflectiveOperationException {
        Field instance = VolleyHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        if (instance.get(null) == null) {
            return null;
        }
        Field queue = VolleyHelper.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        return (RequestQueue) queue.get(instance.get(null));
    }

    /** Runs the main looper until every request that is out, and any it leads to, is answered. */
    protected void waitForReplies() throws Exception {
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        Collection<?> requests = (Collection<?>) current.get(requestQueue());
        waitFor(() -> {
            synchronized (requests) {
                return requests.isEmpty();
            }
        });
    }

    /** The user leaves the main screen with Back, while its requests are still out. */
    protected void leaveMain() {
        mainController.pause().stop().destroy();
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, where Volley answers, until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected SplashActivity launch() {
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // A device is up for more than the double-tap guard of two seconds before the first tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return splash;
    }

    /** Waits until the splash screen opens MainActivity, and opens it as the system would. */
    protected MainActivity followToMain(SplashActivity splash) {
        waitFor(() -> splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        return mainController.get();
    }

    protected MainActivity signInAsGuest() {
        SplashActivity splash = launch();
        splash.findViewById(R.id.login_button_lazy).performClick();
        return followToMain(splash);
    }

    /** Signs in through the Facebook stand-in, whose login screen grants the login. */
    protected MainActivity signInWithFacebook() {
        SplashActivity splash = launch();
        splash.findViewById(R.id.login_button_facebook).performClick();
        shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent());
        return followToMain(splash);
    }

    /** The view that shows the text, under the root. */
    protected static TextView findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the text where a user would: on the nearest view around it that takes taps. */
    protected void tapText(View root, String text) {
        View view = findText(root, text);
        assertTrue("no " + text, view != null);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        waitFor(() -> true);
    }

    /** The ids of the offers an offer list shows, in order (a header row is null). */
    protected static List<String> offerIds(RecyclerView list) {
        try {
            Field items = list.getAdapter().getClass().getDeclaredField("items");
            items.setAccessible(true);
            List<String> ids = new ArrayList<>();
            for (Object item : (List<?>) items.get(list.getAdapter())) {
                ids.add(item instanceof Offer ? ((Offer) item).getId() : null);
            }
            return ids;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Pulls the list down, as a user does to refresh it. */
    protected void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** The dialog the activity shows with MainActivity.showDialog, once its view is there. */
    protected <T extends Fragment> T dialog(MainActivity main, Class<T> type) {
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()) != null
                && main.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()).getView() != null);
        return type.cast(main.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()));
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T fragment(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        return null;
    }

    /** A new install: no stored preferences, and a new process. */
    protected void freshInstall() throws Exception {
        context().getSharedPreferences(context().getString(R.string.shared_prefs), Context.MODE_PRIVATE).edit().clear().commit();
        startProcess();
    }

    protected String storedToken() {
        return context().getSharedPreferences(context().getString(R.string.shared_prefs), Context.MODE_PRIVATE)
                .getString(context().getString(R.string.user_auth_token_key), null);
    }
}

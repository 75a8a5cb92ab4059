/*
 * Drives the play-and-earn page with games installed in Robolectric's package manager and usage
 * access granted or denied through the app-ops shadow, and reads the page's RecyclerView contents
 * by reflection on its adapter's items field. Play is simulated by adding usage stats and a
 * foreground event, sleeping past a first stage shortened to one second, and running the scheduled
 * BgSyncJob by hand. The result is then judged by the server's credits, a toast, the alarm that is
 * set and the notification it leads to. Some tests edit the shared server catalogue in place, so
 * the @After method sets the first stage back to 60 seconds and the shortened stage does not carry
 * over into later tests.
 */
package net.telrerio.android;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.google.gson.JsonArray;

import net.telrerio.android.job.BgSyncJob;
import net.telrerio.android.model.Offer;
import net.telrerio.android.model.StatusStage;
import net.telrerio.android.ui.WebViewActivity;
import net.telrerio.android.ui.common.AlarmReceiver;
import net.telrerio.android.ui.dialogs.ABOPermissionsDialog;
import net.telrerio.android.ui.dialogs.ABOPlayAndEarnAcceptTermsDialog;
import net.telrerio.android.ui.dialogs.ABOPlayAndEarnStageLockedDialog;
import net.telrerio.android.ui.dialogs.ABOPlayAndEarnTermsDialog;
import net.telrerio.android.ui.fragments.targets.PlayAndEarnFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayAndEarnTest extends AppTestCase {

    /** Installs a game with a launcher activity, as the store would. */
    private void install(String bundleId) {
        // Registers the package and a MAIN/LAUNCHER filter on a MainActivity component of it, so
        // the package has a launcher activity that a launch-intent lookup can resolve; a bare
        // PackageInfo would have none.
        PackageInfo info = new PackageInfo();
        info.packageName = bundleId;
        shadowOf(context().getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(bundleId, bundleId + ".MainActivity");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    private void allowUsageAccess() {
        // Sets the GET_USAGE_STATS op to MODE_ALLOWED for this app's uid and package, which is the
        // check that usage access depends on.
        shadowOf((AppOpsManager) context().getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context().getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    private PlayAndEarnFragment page(MainActivity main) {
        // The wait needs the pager, its adapter, page 1's view and that page's list adapter all to
        // be present. Position 1 is cast to PlayAndEarnFragment, so the page must stay at that
        // index.
        waitFor(() -> {
            ViewPager pager = main.findViewById(R.id.target_pager);
            if (pager == null || pager.getAdapter() == null) {
                return false;
            }
            Fragment page = (Fragment) pager.getAdapter().instantiateItem((ViewGroup) pager, 1);
            return page.getView() != null && ((RecyclerView) page.getView().findViewById(R.id.rv_play_and_earn)).getAdapter() != null;
        });
        ViewPager pager = main.findViewById(R.id.target_pager);
        return (PlayAndEarnFragment) pager.getAdapter().instantiateItem((ViewGroup) pager, 1);
    }

    @SuppressWarnings("unchecked")
    private List<Object> items(PlayAndEarnFragment page) throws Exception {
        RecyclerView list = page.getView().findViewById(R.id.rv_play_and_earn);
        // getDeclaredField looks only at the adapter's own class, so the list must be a field
        // named items declared there and not in a superclass.
        Field items = list.getAdapter().getClass().getDeclaredField("items");
        items.setAccessible(true);
        return (List<Object>) items.get(list.getAdapter());
    }

    private String describe(List<Object> items) {
        // Stages become "stage:" plus the bundle id, offers become "offer:" plus the bundle id,
        // and any other entry becomes String.valueOf, which gives a comparable string such as
        // [Your apps, 2, stage:com.example.dragons, ...].
        List<String> names = new ArrayList<>();
        for (Object item : items) {
            names.add(item instanceof StatusStage ? "stage:" + ((StatusStage) item).getBundleId()
                    : item instanceof Offer ? "offer:" + ((Offer) item).getBundleId() : String.valueOf(item));
        }
        return names.toString();
    }

    /** The row of the game, scrolled into sight. */
    private View row(PlayAndEarnFragment page, String title) throws Exception {
        RecyclerView list = page.getView().findViewById(R.id.rv_play_and_earn);
        waitFor(() -> {
            try {
                // Every matching index is scrolled to on each poll, so the last match ends up
                // bound, and the wait ends only once its title text is found inside the list.
                for (int i = 0; i < items(page).size(); i++) {
                    Object item = items(page).get(i);
                    if (item instanceof StatusStage && title.equals(((StatusStage) item).getTitle())
                            || item instanceof Offer && title.equals(((Offer) item).getTitle())) {
                        list.scrollToPosition(i);
                    }
                }
            } catch (Exception e) {
                // items throws checked reflection exceptions, which the condition lambda cannot
                // declare, so they are rethrown unchecked.
                throw new RuntimeException(e);
            }
            return findText(list, title) != null;
        });
        View view = findText(list, title);
        // The loop climbs from the matched text view to the list's direct child, which is the
        // whole row. It relies on the text lying inside the list.
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    @After
    public void restoreFirstStage() {
        // Resets the first stage of the first stage game to 60 seconds after each test, undoing
        // shortFirstStage on the shared catalogue.
        server.catalogue().getAsJsonArray("stage_games").get(0).getAsJsonObject().getAsJsonArray("stages").get(0)
                .getAsJsonObject().addProperty("seconds_to_complete", 60);
    }

    /** The first stage of the game takes one second of play, so that a test can play it. */
    private void shortFirstStage() {
        // A one-second stage lets a test finish it with a sleep of about 1.1 s instead of a
        // minute.
        server.catalogue().getAsJsonArray("stage_games").get(0).getAsJsonObject().getAsJsonArray("stages").get(0)
                .getAsJsonObject().addProperty("seconds_to_complete", 1);
    }

    /** The game comes to the foreground, as the usage stats tell. */
    private void gameInForeground(String bundleId) {
        UsageStatsManager usage = (UsageStatsManager) context().getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        // A daily stats entry covering the last second and a MOVE_TO_FOREGROUND event stamped now
        // make the game appear in front to both aggregated stats and event queries.
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(bundleId).setLastTimeUsed(now).setFirstTimeStamp(now - 1000).setLastTimeStamp(now).build());
        shadowOf(usage).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(bundleId)
                .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).setTimeStamp(now).build());
    }

    /** The system runs the scheduled play-time job, as its job scheduler does. */
    private void runPlayTimeJob() throws Exception {
        // Takes the first request tagged BgSyncJob.TAG, and throws NoSuchElementException if none
        // is scheduled. It then builds Job.Params through its non-public constructor with null
        // extras, gives the job its context through Job's setContext, and calls onRunJob directly
        // instead of waiting for a scheduler.
        JobRequest request = JobManager.instance().getAllJobRequestsForTag(BgSyncJob.TAG).iterator().next();
        Constructor<Job.Params> params = Job.Params.class.getDeclaredConstructor(JobRequest.class, Bundle.class);
        params.setAccessible(true);
        BgSyncJob job = new BgSyncJob();
        Method setContext = Job.class.getDeclaredMethod("setContext", Context.class);
        setContext.setAccessible(true);
        setContext.invoke(job, context());
        Method onRunJob = BgSyncJob.class.getDeclaredMethod("onRunJob", Job.Params.class);
        onRunJob.setAccessible(true);
        onRunJob.invoke(job, params.newInstance(request, null));
    }

    @Test
    public void pageListsInstalledGamesAndNewOnesOrTheEmptyState() throws Exception {
        install("com.example.dragons");
        MainActivity main = signInAsGuest();
        PlayAndEarnFragment page = page(main);
        waitFor(() -> {
            try {
                return describe(items(page)).contains("offer:");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // One installed stage game appears under "Your apps" and the farm offer under "Discover
        // new apps"; the numbers are further entries of the adapter's list as it stores them.
        assertEquals("[Your apps, 2, stage:com.example.dragons, 0, Discover new apps, offer:com.example.farm]", describe(items(page)));

        // The stage games are taken out whole and kept for restoring, while offers keeps a deep
        // copy of the full offer list before the live array is trimmed.
        JsonArray games = server.catalogue().remove("stage_games").getAsJsonArray();
        JsonArray offers = server.catalogue().get("offers").getAsJsonArray().deepCopy();
        // Removing index n-1 and then n-2 takes out the last two offers, because after the first
        // removal n-2 is the new last index.
        server.catalogue().get("offers").getAsJsonArray().remove(offers.size() - 1);
        server.catalogue().get("offers").getAsJsonArray().remove(offers.size() - 2);
        server.catalogue().add("stage_games", new JsonArray());
        try {
            // A fresh install and a new sign-in make the page load the edited catalogue. The
            // finally block puts back the original arrays even if the empty state never shows.
            freshInstall();
            PlayAndEarnFragment empty = page(signInAsGuest());
            waitFor(() -> empty.getView().findViewById(R.id.layout_empty_offers).getVisibility() == View.VISIBLE);
        } finally {
            server.catalogue().add("stage_games", games);
            server.catalogue().add("offers", offers);
        }
    }

    @Test
    public void withoutUsageAccessTheTermsLeadToTheSettings() throws Exception {
        install("com.example.dragons");
        // MODE_IGNORED leaves usage access denied, which is the case this test follows.
        shadowOf((AppOpsManager) context().getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context().getPackageName(), AppOpsManager.MODE_IGNORED);
        MainActivity main = signInAsGuest();
        row(page(main), "Dragon Quest").findViewById(R.id.fab_play).performClick();
        dialog(main, ABOPlayAndEarnTermsDialog.class).getView().findViewById(R.id.dialog_positive).performClick();
        ABOPlayAndEarnAcceptTermsDialog accept = dialog(main, ABOPlayAndEarnAcceptTermsDialog.class);
        accept.getView().findViewById(R.id.dialog_negative).performClick();
        // The condition already holds, so this call is there only for what waitFor does besides
        // checking.
        waitFor(() -> true);
        // Declining in the accept dialog must not lead on to the permissions dialog.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(ABOPermissionsDialog.class.getSimpleName()));

        row(page(main), "Dragon Quest").findViewById(R.id.fab_play).performClick();
        // On the second pass the dialogs are awaited by tag, and the accept dialog also needs its
        // view before its button can be clicked.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(ABOPlayAndEarnTermsDialog.class.getSimpleName()) != null);
        dialog(main, ABOPlayAndEarnTermsDialog.class).getView().findViewById(R.id.dialog_positive).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(ABOPlayAndEarnAcceptTermsDialog.class.getSimpleName()) != null
                && main.getSupportFragmentManager().findFragmentByTag(ABOPlayAndEarnAcceptTermsDialog.class.getSimpleName()).getView() != null);
        dialog(main, ABOPlayAndEarnAcceptTermsDialog.class).getView().findViewById(R.id.dialog_positive).performClick();
        dialog(main, ABOPermissionsDialog.class).getView().findViewById(R.id.dialog_positive).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", settings.intent.getAction());
        // The usage-access settings screen is opened for a result under request code 7.
        assertEquals(7, settings.requestCode);

        // Granted in the settings, usage access brings the app back once, however often play was tapped.
        allowUsageAccess();
        int returns = 0;
        // The settings request was already taken from the queue above. The loop drains the rest
        // and counts entries with code 7, which must come to exactly one.
        for (org.robolectric.shadows.ShadowActivity.IntentForResult started; (started = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            returns += started.requestCode == 7 ? 1 : 0;
        }
        assertEquals(1, returns);
    }

    @Test
    public void playingLongEnoughCompletesTheStageAndSetsTheUnlockAlarm() throws Exception {
        shortFirstStage();
        install("com.example.dragons");
        allowUsageAccess();
        MainActivity main = signInAsGuest();
        row(page(main), "Dragon Quest").findViewById(R.id.fab_play).performClick();
        assertEquals("com.example.dragons", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
        // Tapping play starts the game's own package and schedules exactly one play-time job,
        // which runPlayTimeJob then picks up.
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(BgSyncJob.TAG).size());

        // The game comes to the foreground and is played for its stage's second.
        gameInForeground("com.example.dragons");
        // 1100 ms is just over the one-second stage, so the recorded play time is long enough to
        // complete it.
        Thread.sleep(1100);
        runPlayTimeJob();

        // The guest's 50 credits plus the stage's 20 give 70, the same +20 the toast announces.
        waitFor(() -> server.user(storedToken()).getCredits() == 70);
        waitFor(() -> "Stage 1 completed! +20 credits".equals(ShadowToast.getTextOfLatestToast()));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The unlock alarm must fire more than 3,500,000 ms from now, a little under an hour.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 3500 * 1000L);

        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // The alarm's saved intent is delivered to AlarmReceiver by hand, and the notification it
        // posts must open MainActivity.
        new AlarmReceiver().onReceive(context(), fired);
        Notification notification = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void aLockedStageShowsItsCountdownAndHelp() throws Exception {
        shortFirstStage();
        install("com.example.dragons");
        allowUsageAccess();
        MainActivity main = signInAsGuest();
        PlayAndEarnFragment page = page(main);
        row(page, "Dragon Quest").findViewById(R.id.fab_play).performClick();
        // The game's launch intent is taken from the queue so that the next started activity read
        // below is the help page.
        shadowOf(main).getNextStartedActivity();
        Thread.sleep(1100);
        gameInForeground("com.example.dragons");
        runPlayTimeJob();
        waitFor(() -> server.user(storedToken()).getCredits() == 70);

        pullToRefresh(page.getView().findViewById(R.id.refresh_play_and_earn));
        // After the refresh, the wait ends once some stage item reports stage 2 pending, which is
        // when tapping play reaches the locked dialog.
        waitFor(() -> {
            try {
                for (Object item : items(page)) {
                    if (item instanceof StatusStage && ((StatusStage) item).getPendingStage().getStage() == 2) {
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        row(page, "Dragon Quest").findViewById(R.id.fab_play).performClick();
        ABOPlayAndEarnStageLockedDialog locked = dialog(main, ABOPlayAndEarnStageLockedDialog.class);
        String countdown = ((TextView) locked.getView().findViewById(R.id.dialog_countdown)).getText().toString();
        // Several countdown forms are accepted, and the assertion message shows the actual text if
        // none matches.
        assertTrue(countdown, countdown.startsWith("00:59") || countdown.startsWith("01:00") || countdown.contains("59"));
        locked.getView().findViewById(R.id.dialog_negative).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("https://help.example/hc/en-us/articles/115001964333", help.getStringExtra("url"));
    }

    @Test
    public void installingANewGameOpensItsStorePage() throws Exception {
        allowUsageAccess();
        install("com.example.dragons");
        MainActivity main = signInAsGuest();
        row(page(main), "Happy Farm").findViewById(R.id.playearn_install).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        // The store page is addressed by the offer's bundle id, com.example.farm.
        assertEquals("market://details?id=com.example.farm", store.getDataString());

        // A pull while the load of a resume is still out loads the list once. Both answers are
        // in before the main looper runs, and the second load is signed in another second.
        PlayAndEarnFragment page = page(main);
        // The snapshot is taken before either load, so a second copy of the items added by the
        // overlapping loads would change the string compared below.
        String shown = describe(items(page));
        mainController.pause().resume();
        Thread.sleep(1100);
        pullToRefresh(page.getView().findViewById(R.id.refresh_play_and_earn));
        Thread.sleep(500);
        waitForReplies();
        assertEquals(shown, describe(items(page)));
    }
}

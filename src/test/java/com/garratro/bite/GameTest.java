/*
 * Robolectric tests of the activity chain and of BiteNativeActivity's device-facing calls. They
 * cover launch through splash and downloader, the minimum-version dialog, master data and ads.
 * They also cover local notifications, screen and cut-out metrics, audio defaults, URL opening and
 * expansion-file re-download. Start from the host package drives each launch, runs code on the
 * game thread and records the intents started, with lastStarted giving the newest.
 */
package com.garratro.bite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.os.Environment;
import android.view.DisplayCutout;

import com.garratro.xwt.R;

import host.Start;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class GameTest
{
    @After
    public void requireNoVersion()
    {
        // The required version outlives a test, as statics do; the next test starts without one.
        MasterData.setRemoteData("minimum_version", "0.0.0");
        BiteVersion.IsVersionValid(Start.controller.get());
    }

    @Test
    public void startGoesFromTheLauncherThroughTheDownloaderToTheGameWithASplash() throws Exception
    {
        BiteNativeActivity game = Start.launch();

        // Index 0 is the splash screen's start of the downloader and index 1 is the downloader's
        // start of the game, matching the two activities' onCreate.
        assertEquals(BiteDownloaderActivity.class.getName(), Start.started.get(0).getComponent().getClassName());
        assertEquals(BiteNativeActivity.class.getName(), Start.started.get(1).getComponent().getClassName());
        assertTrue(BiteNativeActivity.m_bActive);
        // The loading dialog is shown from the start and stays until the game thread calls
        // DisableLoadingSplash.
        assertTrue(BiteNativeActivity.mProgressDialog.isShowing());

        Start.onGameThread(game::DisableLoadingSplash);
        assertFalse(BiteNativeActivity.mProgressDialog.isShowing());

        // Pausing clears the active flag, and after destroy the store is reported unavailable.
        Start.controller.pause();
        assertFalse(BiteNativeActivity.m_bActive);
        Start.controller.stop().destroy();
        assertFalse(game.isStoreAvailable());
    }

    @Test
    public void anOlderInstalledVersionShowsTheDialogWhoseDismissalOpensTheStoreAndEndsTheGame() throws Exception
    {
        BiteNativeActivity game = Start.launch();
        // The installed version is 1.0.0, as deviceAndDisplayInfo asserts, so a minimum of 1.0.1
        // fails the check and the next resume shows the dialog.
        game.setRemoteData("minimum_version", "1.0.1");
        Start.resume();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(game.getString(R.string.text_new_version_available), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();

        // The positive button opens this package's store page and finishes the game.
        assertEquals("market://details?id=com.garratro.xwt", Start.lastStarted().getDataString());
        assertTrue(game.isFinishing());

        // A device without an app for market links still ends the game.
        game = Start.launch();
        // The 1.0.1 minimum set above is still held in MasterData, so this launch shows the dialog
        // again without setting it. checkActivities(true) makes Robolectric throw
        // ActivityNotFoundException for the market intent.
        shadowOf(game.getApplication()).checkActivities(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void versionPartsCompareAsNumbersAndAMinimumNotOfThreeNumbersKeepsTheCheckPassing() throws Exception
    {
        BiteNativeActivity game = Start.launch();
        // The installed version becomes 1.10.0, a value for which text order and numeric order
        // differ.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).versionName = "1.10.0";

        // Traced against 1.10.0: 1.10.1 is higher, so it is invalid. 1.9.5 is lower because 9 < 10
        // numerically, even though "1.9" sorts after "1.10" as text. 1.10.0 is equal, so it is
        // valid. "2.0" has two parts and "1.11.0-rc" has a non-number, so both leave the check
        // passing.
        String[] minimums = {"1.10.1", "1.9.5", "2.0", "1.10.0", "1.11.0-rc"};
        boolean[] valid = {false, true, true, true, true};
        for (int i = 0; i < minimums.length; i++)
        {
            game.setRemoteData("minimum_version", minimums[i]);
            // The minimum is used as the assert message, naming the case that fails.
            assertEquals(minimums[i], valid[i], BiteVersion.IsVersionValid(game));
        }
    }

    @Test
    public void masterDataIsKeptByKeyAcrossRestarts() throws Exception
    {
        BiteNativeActivity game = Start.launch();
        game.setRemoteData("level_cap", "40");
        assertEquals("40", game.getRemoteData("level_cap"));
        // An unknown key gives the empty string, not null.
        assertEquals("", game.getRemoteData("never_set"));

        Start.controller.pause().stop().destroy();
        // A new activity created after destroy still reads the value, because MasterData keeps it
        // in its private preferences.
        assertEquals("40", Start.launch().getRemoteData("level_cap"));
    }

    @Test
    public void anAdIsRequestedShownOnceAndThenGone() throws Exception
    {
        BiteNativeActivity game = Start.launch();
        assertTrue(game.isAdBackendAvailable());
        assertFalse(game.isAdBackendAvailable("menu"));
        // Before RequestAd nothing is loaded for "menu", so it is neither available nor
        // displayable.
        assertFalse(game.DisplayAd("menu", 1));

        game.RequestAd("menu", 1);
        assertTrue(game.isAdBackendAvailable("menu"));
        assertTrue(game.hasAvailableAd("menu", 1));
        assertFalse(game.hasAvailableAd("menu", 2));
        // Displaying consumes the ad, so the same pair is unavailable right after; only the
        // requested second argument, 1, was ever available.
        assertTrue(game.DisplayAd("menu", 1));
        assertFalse(game.hasAvailableAd("menu", 1));
        assertEquals("", game.getAdMobId());
    }

    @Test
    public void aScheduledNotificationIsPostedByItsAlarmClearedOnResumeAndCancelled() throws Exception
    {
        BiteNativeActivity game = Start.launch();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));

        game.ScheduleLocalNotification(3600, "Lunch", "Your bite is ready");
        game.ScheduleLocalNotification(60, "Snack", "Another bite");
        assertEquals(2, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm lunch = Collections.max(alarms.getScheduledAlarms());
        // Delays of 3600 s and 60 s give triggers 3,540,000 ms apart, and 1000 ms of slack covers
        // clock time passing between the two calls. max and min pick the later and the earlier
        // alarm by trigger time.
        assertEquals(3540000, lunch.triggerAtTime - Collections.min(alarms.getScheduledAlarms()).triggerAtTime, 1000);

        // Firing the later alarm delivers its broadcast to BiteNotificationReceiver, which posts
        // the title and text given to ScheduleLocalNotification.
        alarms.fireAlarm(lunch);
        Start.settle();
        Notification posted = notifications.getAllNotifications().get(0);
        assertEquals("Lunch", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your bite is ready", posted.extras.getString(Notification.EXTRA_TEXT));

        Start.resume();
        // Resuming the game clears every posted notification.
        assertEquals(0, notifications.size());

        game.CancelLocalNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // The cancel looked up the scheduled PendingIntents, not one-shot ones that a device tells apart.
        assertNull(PendingIntent.getBroadcast(game, 0, new Intent(game, BiteNotificationReceiver.class), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_NO_CREATE));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void deviceAndDisplayInfo() throws Exception
    {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        BiteNativeActivity game = Start.launch();

        // xhdpi is 320 dpi, a scale of 2, so 360 x 640 dp becomes 720 x 1280 pixels while the
        // logical size stays in dp.
        assertEquals(720, game.getScreenWidth());
        assertEquals(1280, game.getScreenHeight());
        assertEquals(360, game.getLogicalScreenWidth());
        assertEquals(640, game.getLogicalScreenHeight());
        assertEquals(320f, game.getDpiX(), 1f);
        // With no cut-out the safe area is the full width, 1.
        assertEquals(1f, game.getSafeInsetWidth(), 0f);
        assertFalse(game.isTV());
        assertEquals(game.getFilesDir().toString(), game.getInternalDataPath());
        assertEquals("com.garratro.xwt", game.getPackageName());
        assertEquals("1.0.0", game.getPackageVersionName());
        assertEquals(android.os.Build.MODEL, game.getDeviceModel());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void safeInsetsComeFromTheLargerCutoutSideOfEachAxis() throws Exception
    {
        BiteNativeActivity game = Start.launch();
        // Insets.of takes left, top, right and bottom: 0, 128, 72 and 64 pixels on the 720 x 1280
        // screen.
        game.m_Cutout = new DisplayCutout(Insets.of(0, 128, 72, 64), null, null, null, null);

        // On each axis the larger side is applied to both sides. 72 of 720 gives 0.1 left and 1 -
        // 2 x 0.1 = 0.8 wide. 128 of 1280 gives 0.1 top and 0.8 high.
        assertEquals(0.1f, game.getSafeInsetLeft(), 1e-6f);
        assertEquals(0.8f, game.getSafeInsetWidth(), 1e-6f);
        assertEquals(0.1f, game.getSafeInsetTop(), 1e-6f);
        assertEquals(0.8f, game.getSafeInsetHeight(), 1e-6f);
    }

    @Test
    public void aDeviceWithoutTouchScreenCountsAsTV() throws Exception
    {
        // The feature is set before launch so that the activity sees it.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        assertTrue(Start.launch().isTV());
    }

    @Test
    public void audioStatsFallBackToDefaultsWhenTheDeviceGivesNone() throws Exception
    {
        BiteNativeActivity game = Start.launch();
        // The test device reports no buffer size or sample rate, so the defaults of 4096 frames
        // and 44100 Hz come back.
        assertEquals(4096, game.getAudioFramesPerBuffer());
        assertEquals(44100, game.getAudioSampleRate());
    }

    @Test
    public void openUrlStartsTheBrowserInANewTask() throws Exception
    {
        BiteNativeActivity game = Start.launch();
        game.openURL("https://example.com/news");
        Start.settle();

        assertEquals(Intent.ACTION_VIEW, Start.lastStarted().getAction());
        assertEquals("https://example.com/news", Start.lastStarted().getDataString());
        // FLAG_ACTIVITY_NEW_TASK lets the browser start in its own task.
        assertTrue((Start.lastStarted().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void forceReDownloadDeletesTheExpansionFileAndRestartsThroughTheDownloader() throws Exception
    {
        BiteNativeActivity game = Start.launch();
        String dir = game.getObbPath();
        // The expansion-file folder is Android/obb/<package> under external storage.
        assertEquals(Environment.getExternalStorageDirectory() + "/Android/obb/com.garratro.xwt", dir);
        File obb = new File(dir, "main.1.com.garratro.xwt.obb");
        obb.getParentFile().mkdirs();
        assertTrue(obb.createNewFile());

        // forceReDownload deletes the file at once, finishes the game with RESULT_FIRST_USER and
        // starts the splash screen.
        game.forceReDownload(obb.getName());
        Start.settle();
        assertFalse(obb.exists());
        assertTrue(game.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(game).getResultCode());
        assertEquals(BiteSplashScreen.class.getName(), Start.lastStarted().getComponent().getClassName());

        // A copy that reappears before the downloader step runs is deleted there.
        assertTrue(obb.createNewFile());
        // Following the splash intent runs the splash and the downloader, whose onCreate deletes
        // the file still named for deletion, and ends at a new game activity.
        assertNotSame(game, Start.follow(Start.lastStarted()));
        assertFalse(obb.exists());
    }
}

/*
 * Robolectric tests of Google Play Games sign-in, achievements and saved-game calls made through
 * BiteNativeActivity. They are checked by the intents started and the native callbacks that
 * ShadowBiteGlue records as text. Cloud calls run on the game thread and report through OnCloud
 * callbacks whose second argument is 0 on success and 1 on failure in these asserts. The conflict
 * helper uses a second SnapshotsClient on the same account to act as another device.
 */
package com.garratro.bite;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import host.ShadowBiteGlue;
import host.Start;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest
{
    static BiteNativeActivity signIn(String account) throws Exception
    {
        // This is the account chosen on the sign-in screen; null means the screen is cancelled,
        // and a later null launch signs in silently if an account was chosen before.
        Start.account = account;
        return Start.launch();
    }

    static void write(BiteNativeActivity game, String name, String data, long progress) throws Exception
    {
        // The description is "about " plus the name, which OnCloudList reports back.
        Start.onGameThread(() -> game.WriteCloudFileA(name, data.getBytes(UTF_8), progress, "about " + name));
    }

    static int signInScreens()
    {
        int screens = 0;
        // Counts the started intents whose action is the Google sign-in screen.
        for (Intent intent : Start.started)
        {
            screens += "com.google.android.gms.auth.GOOGLE_SIGN_IN".equals(intent.getAction()) ? 1 : 0;
        }
        return screens;
    }

    static boolean called(String call)
    {
        return ShadowBiteGlue.calls.contains(call);
    }

    static boolean anyCloudCallback()
    {
        return ShadowBiteGlue.calls.stream().anyMatch(call -> call.startsWith("OnCloud"));
    }

    @Test
    public void theFirstStartSignsInOnTheScreenLaterStartsSilently() throws Exception
    {
        BiteNativeActivity game = signIn("ann");
        assertEquals(1, signInScreens());
        assertTrue(called("OnSignedIn()"));
        assertEquals("ann", game.GetUserDisplayName());
        assertFalse(game.GetUserID().isEmpty());
        assertTrue(game.IsCloudAvailable());
        assertFalse(game.IsCloudBusy());

        // With the busy flag set, a read is dropped and no OnCloud callback of any kind follows.
        game.m_CloudBusy = true;
        Start.onGameThread(() -> game.ReadCloudFileB("slot1"));
        assertFalse(anyCloudCallback());

        Start.controller.pause().stop().destroy();
        BiteNativeActivity again = signIn(null);
        // The second launch shows no sign-in screen and still reports the earlier account.
        assertEquals(0, signInScreens());
        assertEquals("ann", again.GetUserDisplayName());
    }

    @Test
    public void aCancelledSignInLeavesNoCloudAndTheScreenIsNotOfferedAgain() throws Exception
    {
        BiteNativeActivity game = signIn(null);
        assertEquals(1, signInScreens());
        assertTrue(called("OnSignedOut()"));
        assertFalse(game.IsCloudAvailable());
        assertEquals("", game.GetUserID());

        Start.resume();
        // Resuming does not offer the screen again, but it reports OnSignedOut a second time.
        assertEquals(1, signInScreens());
        assertEquals(2, Collections.frequency(ShadowBiteGlue.calls, "OnSignedOut()"));

        write(game, "slot1", "hello", 1);
        // While signed out, a write produces no callback and the achievement calls return false.
        assertFalse(anyCloudCallback());
        assertFalse(game.AwardAchievement("first_bite"));
        assertFalse(game.ShowAchievementUI());
        Start.settle();
        // Once the looper settles, a second sign-in screen has been started.
        assertEquals(2, signInScreens());
    }

    @Test
    public void achievementsAreUnlockedAndShown() throws Exception
    {
        BiteNativeActivity game = signIn("cy");
        assertTrue(game.AwardAchievement("first_bite"));
        assertTrue(game.ShowAchievementUI());
        Start.settle();

        Intent shown = Start.lastStarted();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shown.getAction());
        // The achievement screen intent lists first_bite in its "unlocked" extra.
        assertArrayEquals(new String[] {"first_bite"}, shown.getStringArrayExtra("unlocked"));
    }

    @Test
    public void aCloudWriteIsSaved() throws Exception
    {
        write(signIn("dee"), "slot1", "hello", 1200);
        assertTrue(called("OnCloudWrite(slot1, 0)"));
    }

    @Test
    public void aCloudReadGivesWhatWasWrittenAndAFailureGivesNoData() throws Exception
    {
        BiteNativeActivity game = signIn("eve");
        write(game, "slot1", "hello", 1200);
        Start.onGameThread(() -> game.ReadCloudFileA("slot1"));
        // The recorded read shows the text and its length: five bytes for hello.
        assertTrue(called("OnCloudRead(slot1, 0, hello [5])"));

        // Waiting on the saved-games server is refused on the main thread.
        game.ReadCloudFileB("slot1");
        assertTrue(called("OnCloudRead(slot1, 1, null)"));
    }

    @Test
    public void theCloudListAndExistsMatchAPartOfTheTitle() throws Exception
    {
        BiteNativeActivity game = signIn("fay");
        write(game, "slot1", "a", 1);
        write(game, "slot2", "b", 2);
        write(game, "other", "c", 3);

        Start.onGameThread(() -> game.EnumerateCloudFilesA("slot"));
        // The filter "slot" matches slot1 and slot2 but not other, and each name comes with its
        // description.
        assertTrue(called("OnCloudList(slot, 0, [slot1, slot2], [about slot1, about slot2])"));
        Start.onGameThread(() -> game.CloudFileExistsB("lot2"));
        Start.onGameThread(() -> game.CloudFileExistsB("none"));
        // Exists matches part of the title, so "lot2" finds slot2 (0) and "none" finds nothing
        // (1).
        assertTrue(called("OnCloudExists(lot2, 0)"));
        assertTrue(called("OnCloudExists(none, 1)"));
    }

    @Test
    public void aDeletedCloudFileIsGoneAndItsNameFreeAgain() throws Exception
    {
        BiteNativeActivity game = signIn("gil");
        write(game, "slot1", "hello", 1);
        Start.onGameThread(() -> game.DeleteCloudFileA("slot1"));
        assertTrue(called("OnCloudDelete(slot1, 0)"));

        Start.onGameThread(() -> game.EnumerateCloudFilesA("slot1"));
        // After the delete the listing for slot1 is empty, and writing the name again succeeds,
        // giving a second OnCloudWrite.
        assertTrue(called("OnCloudList(slot1, 0, [], [])"));
        write(game, "slot1", "again", 2);
        assertEquals(2, Collections.frequency(ShadowBiteGlue.calls, "OnCloudWrite(slot1, 0)"));
    }

    /** Another device opens the file, the game saves it, then the other device saves its older copy. */
    static SnapshotsClient conflict(BiteNativeActivity game, long mine, long theirs) throws Exception
    {
        SnapshotsClient device = Games.getSnapshotsClient(game, game.mSignedInAccount);
        write(game, "slot1", "base", 1);
        // The second client opens slot1 before the game's next save, so its copy is older when it
        // is committed.
        Snapshot other = device.open("slot1", false).getResult().getData();
        write(game, "slot1", "mine", mine);
        other.getSnapshotContents().writeBytes("theirs".getBytes(UTF_8));
        // Committing after the game's save leaves the two versions in conflict.
        device.commitAndClose(other, new SnapshotMetadataChange.Builder().setProgressValue(theirs).build());
        return device;
    }

    @Test
    public void aConflictGoesToTheLargerProgress() throws Exception
    {
        BiteNativeActivity game = signIn("hal");
        conflict(game, 20, 5);
        Start.onGameThread(() -> game.ReadCloudFileA("slot1"));
        // With progress 20 against 5, the game's copy has the larger progress and wins, so the
        // read gives mine.
        assertTrue(called("OnCloudRead(slot1, 0, mine [4])"));
    }

    @Test
    public void aTiedConflictGoesToTheConflictingSnapshotAndResolvingStopsAfterFiftyRounds() throws Exception
    {
        BiteNativeActivity game = signIn("ida");
        SnapshotsClient.DataOrConflict<Snapshot> open = conflict(game, 20, 20).open("slot1", false).getResult();
        assertTrue(open.isConflict());

        // Progress 20 against 20 is a tie. With the second argument at 50 the call returns null,
        // as resolving stops after fifty rounds.
        assertNull(Start.onGameThread(() -> game.processOpenDataOrConflictB(open, 50)));
        Snapshot resolved = Start.onGameThread(() -> game.processOpenDataOrConflictB(open, 49));
        // At 49 the tie resolves to the conflicting snapshot, the other device's copy holding
        // theirs.
        assertEquals("theirs", new String(resolved.getSnapshotContents().readFully(), UTF_8));
    }
}

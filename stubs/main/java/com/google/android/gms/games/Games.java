// Stand-in for Play Games' entry point: clients for an account.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games
{
    /**
     * Activity and account are unused here; the library binds the client to them.
     */
    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account)
    {
        return new GamesClient();
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity, GoogleSignInAccount account)
    {
        return new SnapshotsClient(account.getId());
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account)
    {
        return new AchievementsClient(account.getId());
    }
}

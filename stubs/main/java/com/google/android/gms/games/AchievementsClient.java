// Stand-in for Play Games' achievements: unlocked ids per account, in process.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.*;

public class AchievementsClient
{
    private static final Map<String, Set<String>> UNLOCKED = new HashMap<>();

    private final String accountId;

    AchievementsClient(String accountId)
    {
        this.accountId = accountId;
    }

    public void unlock(String id)
    {
        synchronized (UNLOCKED)
        {
            UNLOCKED.computeIfAbsent(accountId, k -> new LinkedHashSet<>()).add(id);
        }
    }

    public Task<Intent> getAchievementsIntent()
    {
        synchronized (UNLOCKED)
        {
            Set<String> ids = UNLOCKED.getOrDefault(accountId, Collections.emptySet());
            // The unlocked extra exists only in this stub; the library's intent just opens the
            // achievements screen.
            return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS")
                .putExtra("unlocked", ids.toArray(new String[0])));
        }
    }
}

// Stand-in for Play Games' games client: keeps the popup view.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesClient
{
    private View popupView;

    GamesClient()
    {
    }

    public Task<Void> setViewForPopups(View view)
    {
        popupView = view;
        return Tasks.forResult(null);
    }
}

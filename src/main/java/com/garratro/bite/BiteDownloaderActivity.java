package com.garratro.bite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;

/**
 * Expansion-file step before the game: deletes a file marked by forceReDownload, then starts the
 * game. Downloading expansion files from Google Play is not rebuilt here.
 */
public class BiteDownloaderActivity extends Activity
{
    private static String m_strFileToDelete = null;

    private static void LOGi(String message)
    {
    }

    static void setFileToDelete(String obbName)
    {
        m_strFileToDelete = obbName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (m_strFileToDelete != null)
        {
            File file = new File(Helpers.getSaveFilePath(this), m_strFileToDelete);

            if (file.exists())
            {
                LOGi("<DL><OBB> deleting: " + file.getPath());

                Helpers.deleteFile(file.getPath());
            }

            m_strFileToDelete = null;
        }

        startActivity(new Intent(this, BiteNativeActivity.class));

        finish();
    }
}

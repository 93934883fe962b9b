package com.garratro.bite;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * The game's master data by key, kept in memory and in private preferences across restarts.
 */
class MasterData
{
    private static final HashMap<String, String> m_Data = new HashMap<>();
    private static SharedPreferences m_Prefs = null;

    static synchronized void Init(Activity activity)
    {
        m_Prefs = activity.getSharedPreferences("master_data", Context.MODE_PRIVATE);

        m_Data.clear();

        for (String key : m_Prefs.getAll().keySet())
        {
            m_Data.put(key, m_Prefs.getString(key, ""));
        }
    }

    static synchronized void setRemoteData(String key, String value)
    {
        m_Data.put(key, value);

        // Before Init the value is kept in memory only.
        if (m_Prefs != null)
        {
            m_Prefs.edit().putString(key, value).apply();
        }
    }

    static synchronized String getRemoteData(String key)
    {
        String value = m_Data.get(key);

        return (value != null) ? value : "";
    }
}

// Stand-in for the ad networks (Chartboost, Unity Ads, AdColony, AdMob): requested ads load at once, showing uses them up.
package com.garratro.bite;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public class AdManager
{
    private boolean m_bInitialized = false;
    private final Set<String> m_Requested = new HashSet<>();
    private final Set<String> m_Loaded = new HashSet<>();

    public void Create(Activity activity)
    {
        m_bInitialized = true;
    }

    public void RequestAd(String pos, int backend)
    {
        m_Requested.add(pos);
        m_Loaded.add(pos + "#" + backend);
    }

    public boolean IsAdReady(String pos, int backend)
    {
        return m_Loaded.contains(pos + "#" + backend);
    }

    public boolean DisplayAd(String pos, int backend)
    {
        return m_Loaded.remove(pos + "#" + backend);
    }

    public boolean IsInitialized()
    {
        return m_bInitialized;
    }

    public boolean IsInitialized(String pos)
    {
        return m_Requested.contains(pos);
    }
}

/*
 * Holds a three-part numeric version and records whether the last parse succeeded. The version
 * comes from a dotted string or from the app's package versionName, and compareTo orders versions
 * part by part from most to least significant.
 */
package com.garratro.bite;

import android.app.Activity;
import android.content.pm.PackageInfo;

class Version
{

    /**
     * Stays all zeros until a successful set; compareTo and toString read it whatever m_bValid
     * says.
     */
    private int[] parts = new int[3];
    private boolean m_bValid;

    public Version() {
        m_bValid = false;
    }

    // Returns 0 if version equal
    // returns 1 if "this" Version > "v2"
    // returns -1 if "this" Version < "v2"
    int compareTo(Version v2) {
        // The first differing part decides: 1.10.0 against 1.9.5 returns 1, since 10 > 9
        // numerically.
        for(int p=0; p<3; ++p)
        {
            if( parts[p] > v2.parts[p] )
                return 1;
            else if( parts[p] < v2.parts[p] )
                return -1;
        }
        return 0;
    }

    // Expects a string in form "xx.yy.zz"
    public boolean set(String version) {
        String[] vStr = version.split("[.]");
        // Exactly three numeric parts are needed; otherwise parts keep their previous values.
        if( vStr.length != 3 ) {
            m_bValid = false;
            return false;
        }

        int[] newParts = new int[3];
        try {
            for(int p=0; p<3; ++p)
                newParts[p] = Integer.parseInt(vStr[p]);
        } catch (NumberFormatException e) {
            m_bValid = false;
            return false;
        }
        // Replaced only after all three parts parse, so a bad middle part leaves the old values
        // intact.
        parts = newParts;

        m_bValid = true;
        return true;
    }

    boolean setFromPackage(Activity a) {
        String version = "";
        try {
            PackageInfo pInfo = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
            version = pInfo.versionName;
            BiteVersion.LOGi("Version::setFromPackage: " + version);
        }  catch (Exception e) {
            BiteVersion.LOGi("Version::setFromPackage Exception: " + e.toString());
            m_bValid = false;
        }
        set(version);
        return m_bValid;
    }

    @Override
    public String toString() {
        return "" + parts[0] + "." + parts[1] + "." + parts[2];
    }
}

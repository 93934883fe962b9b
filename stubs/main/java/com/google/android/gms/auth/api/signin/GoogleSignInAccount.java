// Stand-in for a Google account: name and derived id.
package com.google.android.gms.auth.api.signin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleSignInAccount
{
    private final String displayName;

    public GoogleSignInAccount(String displayName)
    {
        this.displayName = displayName;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * A name-based UUID of the display name here, not the account's Google id as in the library.
     */
    public String getId()
    {
        return UUID.nameUUIDFromBytes(displayName.getBytes(StandardCharsets.UTF_8)).toString();
    }
}

// Stand-in for Google Sign-In's client: silent sign-in and the sign-in screen.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient
{
    GoogleSignInClient()
    {
    }

    public Task<GoogleSignInAccount> silentSignIn()
    {
        return GoogleSignIn.account(GoogleSignIn.prefs().getString("account", null), CommonStatusCodes.SIGN_IN_REQUIRED);
    }

    public Intent getSignInIntent()
    {
        // Action-only intent; the real one also carries sign-in options.
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }
}

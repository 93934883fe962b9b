// Stand-in for Google Sign-In: the chosen account is kept in preferences.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.*;

import com.google.android.gms.common.api.*;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn
{
    public static final String EXTRA_ACCOUNT = "authAccount";

    private static Context sContext;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options)
    {
        sContext = activity.getApplicationContext();
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data)
    {
        String name = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        if (name != null)
        {
            prefs().edit().putString("account", name).commit();
        }
        // A missing account fails with CommonStatusCodes.CANCELED here, while the library reports
        // a cancelled sign-in as GoogleSignInStatusCodes.SIGN_IN_CANCELLED.
        return account(name, CommonStatusCodes.CANCELED);
    }

    static SharedPreferences prefs()
    {
        return sContext.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }

    static Task<GoogleSignInAccount> account(String name, int failCode)
    {
        return name == null ? Tasks.forException(new ApiException(new Status(failCode)))
            : Tasks.forResult(new GoogleSignInAccount(name));
    }
}

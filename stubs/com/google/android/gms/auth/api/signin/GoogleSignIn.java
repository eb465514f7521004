// Stand-in of Google sign-in's GoogleSignIn for this project: reads the stand-in chooser's result.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private static final int SIGN_IN_CANCELLED = 12501; // GoogleSignInStatusCodes

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountChooserActivity.EXTRA_ACCOUNT);
        // Any missing account is reported here as a cancellation, whereas Google's GoogleSignIn
        // passes on the failure's own status code.
        if (email == null)
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        return Tasks.forResult(new GoogleSignInAccount(email,
                data.getStringExtra(AccountChooserActivity.EXTRA_CLIENT_ID)));
    }
}

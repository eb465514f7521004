// Stand-in of Google sign-in's GoogleSignInClient for this project: starts the stand-in chooser.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(context, AccountChooserActivity.class)
                .putExtra(AccountChooserActivity.EXTRA_CLIENT_ID, options.serverClientId);
    }

    // The chooser keeps nothing: every sign-in picks the account again.
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}

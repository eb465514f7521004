// Stand-in of Google sign-in's account chooser for this project: picks the device's first Google
// account, and is cancelled when there is none.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AccountChooserActivity extends Activity {
    public static final String EXTRA_CLIENT_ID = "clientId";
    public static final String EXTRA_ACCOUNT = "account";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length == 0) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, accounts[0].name)
                    .putExtra(EXTRA_CLIENT_ID, getIntent().getStringExtra(EXTRA_CLIENT_ID)));
        }
        finish();
    }
}

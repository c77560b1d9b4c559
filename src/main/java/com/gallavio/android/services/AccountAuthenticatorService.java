/*
 * Exposes an account authenticator to the system through a bound service: onCreate builds it and
 * onBind hands out its binder. Adding an account answers with an intent to the splash screen
 * instead of a finished account, so the system launches the app; token, credential and label
 * requests return null, property editing throws, and the feature check reports false.
 */
package com.gallavio.android.services;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.gallavio.android.activities.AndroidSplashScreen;

/**
 * The authenticator of the app's account type (res/xml/authenticator.xml), which lets the app
 * keep its one Android account. Adding an account from the system settings opens the app, where
 * the user signs in; the app keeps no tokens in the account.
 */
public class AccountAuthenticatorService extends Service {

    private Authenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // Built in onCreate, which the system runs before onBind, so onBind always finds it.
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    private static class Authenticator extends AbstractAccountAuthenticator {

        private final Context context;

        Authenticator(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                String[] requiredFeatures, Bundle options) {
            Bundle result = new Bundle();
            // Putting KEY_INTENT in the bundle makes the account manager start that activity
            // rather than read a finished account from the result.
            result.putParcelable(AccountManager.KEY_INTENT, new Intent(context, AndroidSplashScreen.class));
            return result;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // Property editing is not offered; the call fails with an exception.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                Bundle options) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            Bundle result = new Bundle();
            // Reports that the account has none of the asked features, whatever they are.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }
    }
}

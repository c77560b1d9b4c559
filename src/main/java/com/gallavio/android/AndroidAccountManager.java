package com.gallavio.android;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.OnAccountsUpdateListener;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.gallavio.android.source.AndroidSourcePlugin;
import com.gallavio.client.source.RefreshablePluginConfig;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncAnchor;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.telus.cloudapp.R;

import java.util.Enumeration;

/**
 * Helper class for setting and retrieving the user's Gallavio account in the 
 * Android AccountManager. Only one Gallavio account is supported.
 * 
 */
public class AndroidAccountManager {

	private static final String TAG_LOG = AndroidAccountManager.class.getSimpleName();
	
    private static OnAccountsUpdateListener listener;
    
    /**
     * Set only while removeAccount waits on the AccountManager. All access goes through the
     * synchronized static accessors.
     */
    private static boolean isRemovingAccount = false;
    
    public synchronized static boolean isRemovingAccount() {
    	return isRemovingAccount;
    }
    
    private synchronized static void beginRemovingAccount() {
    	isRemovingAccount = true;
    }
    
    private synchronized static void endRemovingAccount() {
    	isRemovingAccount = false;
    }
    
    /**
     * Returns the Gallavio account stored into the android AccountManager.
     *
     * @param context the current Context
     *
     * @return an account object if an account is currently set, null otherwise
     */
    public static Account getNativeAccount(Context context) {

    	Account account = null;

    	if(context != null) {
    		AccountManager am = AccountManager.get(context);
    		// Only the first account of the configured type is returned. A null context or no
    		// matching account gives null.
    		Account[] accounts = am.getAccountsByType(context.getString(R.string.account_type));

    		if(accounts != null && accounts.length > 0) {
    			account = accounts[0];
    		}

    	}
    	return account;
    }
    
    /**
     * Adds a new Gallavio account into the android AccountManager. If an
     * account is already present, the account is deleted and replaced with
     * a fresh one.
     *
     * @param context the Context
     * @param accountName the name of the new account to add.
     * @param screen the screen that requested the new account
     *
     * @return the new account created
     */
    public static Account addNewGallavioAccount(final Context context, String accountName,
            Activity screen) {

        // Any existing account is removed first, so at most one account of this type exists. The
        // removal blocks until it completes, and a failed removal is only logged, so the add below
        // still runs.
        removeExistingAccount(context);

        if (Log.isLoggable(Log.INFO)) {
        	Log.info(TAG_LOG, "Adding account explicitly");
        }
        
        // The account type is read from the screen's resources, while the AccountManager comes
        // from context.
        String accountType = screen.getString(R.string.account_type);

        //
        // The name of the account is the normalized account name
        //
        String normalizedAccountName = getNormalizedAccountName(accountName);
        Account account = new Account(normalizedAccountName, accountType);

        // Add the account
        AccountManager am = AccountManager.get(context);
        // Sources are notified and the authenticator result is set only if the add succeeds. The
        // Account object is returned either way.
        if (am.addAccountExplicitly(account, null, null)) {
            newAccountCreated(account, context);
            // The name and type go back to the authenticator flow only when the caller is an
            // AccountAuthenticatorActivity.
            if (screen instanceof AccountAuthenticatorActivity) {
                Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                ((AccountAuthenticatorActivity) screen).setAccountAuthenticatorResult(result);
            }
        }
        return account;
    }
    
    /**
     * Normalizes the name of the Gallavio account found in the Android
     * AccountManager, if any (removing any '+' or '0' at the beginning).
     * The account is replaced with a new one having the normalized name.
     * On Android < 4.0 this is done only if forced.
     *
     * @param context the Context
     * @param force if true performs the account name normalization even on
     * Android < 4
     */
    public static void normalizeNativeAccountIfNeeded(final Context context,
    		boolean force) {
    	
    	if(Log.isLoggable(Log.TRACE)) {
    		Log.trace(TAG_LOG, "normalizeNativeAccountIfNeeded");
    	}
        // Below API 14 the account name is left alone unless the caller forces normalization.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && !force) {
        	if(Log.isLoggable(Log.TRACE)) {
        		Log.trace(TAG_LOG, "No need to normalize account on Android < 4.0");
        	}
            return;
        }

        final Account nativeAccount = getNativeAccount(context);
        if (nativeAccount != null) {
        	
            final String oldAccountName = nativeAccount.name;
            if (Log.isLoggable(Log.DEBUG)) {
            	Log.debug(TAG_LOG, "Native account name: " + oldAccountName);
            }
            
            final String newAccountName = getNormalizedAccountName(oldAccountName);
            // For example, "+0039123" becomes "39123". An account whose name is unchanged is never
            // replaced.
            if (!oldAccountName.equals(newAccountName)) {
            	if (Log.isLoggable(Log.DEBUG)) {
            		Log.debug(TAG_LOG, "Native account must be replaced with account: " + newAccountName);
            	}
                final Account newAccount =
                        new Account(newAccountName, nativeAccount.type);
                final AccountManager am = AccountManager.get(context);
                // The listener is kept in a static field so the anonymous listener can unregister
                // itself. It notifies the sources once, when the new account shows up, and then
                // removes itself.
                listener = new OnAccountsUpdateListener() {
                    public void onAccountsUpdated(Account[] accounts) {
                    	if(Log.isLoggable(Log.TRACE)) {
                    		Log.trace(TAG_LOG, "onAccountsUpdated");
                    	}
                        for (Account account : accounts) {
                            if (newAccount.equals(account)) {
                                newAccountCreated(newAccount, context);
                                am.removeOnAccountsUpdatedListener(listener);
                                break;
                            }
                        }
                    }
                };
                // The listener is registered before the remove and add, so the new account's
                // arrival is not missed. A null handler delivers callbacks on the main thread.
                // Passing false means the listener is not called right away with the current
                // accounts.
                am.addOnAccountsUpdatedListener(listener, null, false);
                // removeAccount also resets the anchors of the working sources before the renamed
                // account is added.
                removeAccount(nativeAccount, context);
                am.addAccountExplicitly(newAccount, null, null);
            } else {
                if (Log.isLoggable(Log.DEBUG)) {
                	Log.debug(TAG_LOG, "Account is already normalized");
                }
            }
        } else {
            if (Log.isLoggable(Log.DEBUG)) {
            	Log.debug(TAG_LOG, "Cannot find native account");
            }
        }
    }
    
    /**
     * Called to notify to the sync sources that an account has been created.
     *
     * @param context the Context
     */
     private static void newAccountCreated(Account account, Context context) {
        if (Log.isLoggable(Log.TRACE)) {
        	Log.trace(TAG_LOG, "newAccountCreated: " + account);
        }
        
        // Every registered source is cast to AndroidSourcePlugin, so each registered plugin must
        // be one.
        AppInitializer appInitializer = AppInitializer.i(context);

        SourcePluginManager sourcePluginManager = appInitializer.getSourcePluginManager();
        Enumeration<SourcePlugin> sources = sourcePluginManager.getRegisteredSources();
        while (sources.hasMoreElements()) {
            AndroidSourcePlugin sourcePlugin = (AndroidSourcePlugin) sources.nextElement();
            sourcePlugin.accountCreated(account.name, account.type);
        }
    }
     
    /**
     * Called to notify to the sync sources that an account has been removed.
     *
     * @param context the Context
     */
     private static void accountRemoved(Account account, Context context) {
         if (Log.isLoggable(Log.TRACE)) {
        	    Log.trace(TAG_LOG, "accountRemoved: " + account);
         }
        
         // called to reset anchors and all the source related configuration for a working source
         AppInitializer appInitializer = AppInitializer.i(context);

         // Only working sources are reset. Each one gets last sync status OK and a reset anchor,
         // and then both its sync config and its source config are saved.
         Enumeration<SourcePlugin> sources = 
        		 appInitializer.getSourcePluginManager().getWorkingSources();
         while (sources.hasMoreElements()) {
             SourcePlugin sourcePlugin = sources.nextElement();
             sourcePlugin.getConfig().setLastSyncStatus(RefreshablePluginConfig.LAST_SYNC_STATUS_OK);
             if (Log.isLoggable(Log.DEBUG)) {
                 Log.debug(TAG_LOG, "Reset anchors for source: " + sourcePlugin.getLabel());
             }
             SourceConfig sc = sourcePlugin.getSyncSource().getConfig();
             SyncAnchor anchor = sc.getSyncAnchor();
             anchor.reset();
             
             
             sourcePlugin.getConfig().saveSourceSyncConfig();
             sourcePlugin.getConfig().save();
         }
     }
     
     /**
      * Adds the account with no password and no extras. Unlike addNewGallavioAccount, this removes
      * nothing and notifies no source.
      */
     public static void addAccountExplicitly(Account account, Context context) {
    	 AccountManager am = AccountManager.get(context);
    	 am.addAccountExplicitly(account, null, null);
     }
     
     /**
      * Return the normalized version of the account name. Remove any prefix
      * '+' or '0' from the given String.
      * 
      * @param accountName the account name to normalize
      * @return the normalized account name
      */
     public static String getNormalizedAccountName(String accountName) {
    	 
     	// The single name "0" is kept as is. Any other name is stripped of every leading '+' and
     	// '0', so "+0012" gives "12", and "00" or "+0" gives an empty name.
     	if(!accountName.equals("0") && StringUtil.isNotNullNorEmpty(accountName)) {
     		
     		// Remove any leading '+' or '0'
     		while(accountName.startsWith("+") || accountName.startsWith("0")) {
     			accountName = accountName.substring(1);
     		}
     	}
     	if(Log.isLoggable(Log.INFO)) {
     		Log.info(TAG_LOG, "Normalized account name: " + accountName);
     	}
     	
     	return accountName;
     }
     
     /**
      * Removes the existing Gallavio account, if any
      * @param context the Context
      */
     public static void removeExistingAccount(final Context context) {
    	final Account existingAccount = getNativeAccount(context);
    	if(existingAccount != null) {
    		removeAccount(existingAccount, context);
    	}
     }
     
     /**
      * Deletes the given account
      *
      * @param acc the account
      * @param context the Context
      */
     private static void removeAccount(final Account acc,
    		 final Context context) {

         try {
        	 	if (Log.isLoggable(Log.INFO)) {
        	 		Log.info(TAG_LOG, "Removing account: " + acc);
        	 	}
        	 	
             // The flag is raised only for the blocking removal call, so isRemovingAccount()
             // reports true while the AccountManager deletes the account.
             beginRemovingAccount();
             try {
                 final AccountManager am = AccountManager.get(context);
                 AccountManagerFuture<Boolean> result =
                         am.removeAccount(acc, null, null);
                 // getResult() blocks until the removal finishes, so the sources are told about the
                 // removal only once the account is gone.
                 result.getResult();
             } finally {
                 endRemovingAccount();
             }

             // called to notify that the account has been removed
             accountRemoved(acc, context);
         } catch (Exception ex) {
             // Every failure is logged and swallowed, so callers always continue as if the removal
             // was attempted.
             Log.error(TAG_LOG, "Failed to remove account", ex);
         }
     }
}

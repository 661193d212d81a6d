/*
 * Stand-in for the phone's sign-in: Robolectric's account manager lacks getAuthTokenByFeatures,
 * the one call Auth.goAuth makes. This shadow answers it with the token of the first account of
 * the type, and with no such account as a user who cancels the sign-in. Named in
 * robolectric.properties, so the start and the tests use it alike.
 */
package stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

@Implements(AccountManager.class)
public class ShadowGoogleAccountManager extends ShadowAccountManager {

	@Implementation
	protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType, String[] features,
			Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions, AccountManagerCallback<Bundle> callback,
			Handler handler) {
		Account[] accounts = getAccountsByType(accountType);
		if (accounts.length > 0)
			return getAuthToken(accounts[0], authTokenType, getAuthTokenOptions, activity, callback, handler);
		return new AccountManagerFuture<Bundle>() {
			public boolean cancel(boolean mayInterruptIfRunning) {
				return false;
			}

			public boolean isCancelled() {
				return true;
			}

			public boolean isDone() {
				return true;
			}

			public Bundle getResult() throws OperationCanceledException {
				throw new OperationCanceledException("no " + accountType + " account");
			}

			public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException {
				return getResult();
			}
		};
	}
}

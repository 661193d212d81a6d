/*
 * Obtains and refreshes a Google auth token for the blogger service, storing it through
 * AuthPreferences and keeping the time, in seconds, of the last successful fetch in the private
 * "auth" preferences. checkValid is the entry point. With no recorded time it runs the interactive
 * goAuth, after 18 hours it invalidates and refetches through invToken, and otherwise it reports
 * success. Each path returns "ok" or a localized error message, and every failure resets the
 * recorded time to 0 so the next check starts over with goAuth.
 */
package cyvelix.profilki.commentmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Auth {
	AccountManager accountManager;
	Context mContext;
	private ConnectivityManager cm;
	/**
	 * Holds only the EXPIRIES timestamp written by setValid and read by checkValid.
	 */
	private SharedPreferences preferences;
	private AuthPreferences authPreferences;

	public Auth(Context context) {
		mContext = context;
		accountManager = AccountManager.get(context);
		cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		preferences = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
	}

	/**
	 * Requires an active or connecting network. The context is cast to Activity so the account
	 * manager can show account choice or consent screens, so this object must be built from an
	 * Activity. It blocks up to 60 seconds for the result. A cancel or authenticator error yields
	 * the no-auth message, and an IOException yields the no-connection message.
	 */
	public String goAuth() {
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		String retMsg = "ok";
		if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
			AccountManagerFuture<Bundle> amf = accountManager.getAuthTokenByFeatures("com.google", "blogger", null, (Activity) mContext, null, null, null,
					null);

			try {
				Bundle result = amf.getResult(60, TimeUnit.SECONDS);
				String authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
				authPreferences = new AuthPreferences(mContext);
				authPreferences.setToken(authToken);
				Log.i("MyActivity", "MyClass.getView() — result lolo s -");
				setValid(true);
			} catch (OperationCanceledException e) {
				e.printStackTrace();
				setValid(false);
				retMsg = mContext.getResources().getString(R.string.errorMsgNoAuth);
			} catch (AuthenticatorException e) {
				e.printStackTrace();
				setValid(false);
				retMsg = mContext.getResources().getString(R.string.errorMsgNoAuth);
			} catch (IOException e) {
				e.printStackTrace();
				setValid(false);
				retMsg = mContext.getResources().getString(R.string.errorMsgNoConnection);
			}
		} else {
			setValid(false);
			retMsg = mContext.getResources().getString(R.string.errorMsgNoConnection);		
		}

		return retMsg;
	}

	/**
	 * Stores the current Unix time in seconds on success and 0 on failure; checkValid treats 0 as
	 * never authenticated.
	 */
	public void setValid(boolean success) {
		Long expires = (long) 0;
		if (success) {
			expires = System.currentTimeMillis() / 1000;

		}
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("EXPIRIES", expires);
		editor.commit();
	}

	public String checkValid() {
		Long tn = preferences.getLong("EXPIRIES", 0);

		Long x = (System.currentTimeMillis() / 1000) ;

		Log.i("MyActivity", "tn " + tn.toString() + "---" + x.toString());

		// Example: stored 1000 and now 70000 gives 70000 > 1000 + 64800, so the token is
		// refreshed; at now 60000 it returns "ok" without touching the network.
		if (tn == 0)
			return goAuth();
		else if (x > tn + 18 * 3600)
			return invToken();
		else
			return "ok";
	}

	/**
	 * Invalidates the cached token so getAuthToken cannot hand it back again, then requests a new
	 * one for the first Google account on the device without an activity. With notifyAuthFailure
	 * set to true, any needed user consent appears as a notification rather than a prompt.
	 */
	public String invToken() {
		String ret = "ok";
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {

			authPreferences = new AuthPreferences(mContext);
			String authToken = authPreferences.getToken();
			accountManager.invalidateAuthToken("com.google", authToken);
			Account[] acc = accountManager.getAccountsByType("com.google");
			AccountManagerFuture<Bundle> amf = accountManager.getAuthToken(acc[0], "blogger", true, null, null);

			try {
				Bundle result = amf.getResult(60, TimeUnit.SECONDS);
				authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
				authPreferences.setToken(authToken);
				setValid(true);
			} catch (OperationCanceledException e) {
				setValid(false);
				ret = mContext.getResources().getString(R.string.errorMsgNoAuth);
				e.printStackTrace();
			} catch (AuthenticatorException e) {
				setValid(false);
				ret = mContext.getResources().getString(R.string.errorMsgNoAuth);
				e.printStackTrace();
			} catch (IOException e) {
				setValid(false);
				ret = mContext.getResources().getString(R.string.errorMsgNoConnection);
				e.printStackTrace();
			}
		} else {
			setValid(false);
			ret = mContext.getResources().getString(R.string.errorMsgNoConnection);
		}

		return ret;

	}

}

/*
 * Keeps one token string under the key TOKEN in the private "auth" preferences file. setToken
 * writes it with a synchronous commit, and getToken returns null until one is set.
 */
package cyvelix.profilki.commentmanager;

import android.content.Context;
import android.content.SharedPreferences;

// przechowuje token "blogger" z konta Google w ustawieniach aplikacji
public class AuthPreferences {

	private SharedPreferences preferences;

	public AuthPreferences(Context context) {
		preferences = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
	}

	public void setToken(String token) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("TOKEN", token);
		editor.commit();
	}

	public String getToken() {
		return preferences.getString("TOKEN", null);
	}
}

package cyvelix.profilki.commentmanager;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// pref_alarm (minuty, 0 = wylaczone), pref_refresh (sekundy), pref_items (ilosc na strone) jako liczby w tekscie
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}

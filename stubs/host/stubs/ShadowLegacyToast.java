/*
 * The phone's part for text toasts: a phone gives an app that targets Android 10 or older a text
 * toast with its own view, which the app colours; Robolectric's toasts have no view. This shadow
 * gives each text toast a plain TextView, and keeps Robolectric's record of the toasts shown.
 * Named in robolectric.properties.
 */
package stubs;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ShadowLegacyToast extends ShadowToast {

	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = ShadowToast.makeText(context, text, duration);
		TextView view = new TextView(context);
		view.setText(text);
		toast.setView(view);
		return toast;
	}

	@Implementation
	protected static Toast makeText(Context context, int resId, int duration) {
		return makeText(context, context.getString(resId), duration);
	}
}

/*
 * Static helpers used across the app, each reading only its arguments, the Context's resources or
 * services, shared preferences or the running SDK level. They cover removing accents from text,
 * tablet and orientation checks, converting between dp and pixels, reading system memory info and
 * the stored search radius, and testing the Android version.
 */
package mx.org.solbevik.denuemv.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;

import mx.org.solbevik.denuemv.R;

public class DeviceUtils {
	
	/**
	 * Lowercases first and then replaces the five acute-accented vowels, so uppercase ones are
	 * handled too: "MÉDICO" becomes "médico" and then "medico". Other marks such as ñ or ü are
	 * left unchanged, and a null argument throws.
	 */
	public static String removeAccents(String oldS) {
		String[] originalAccents = new String[] { "\u00e1", "\u00e9", "\u00ed", "\u00f3", "\u00fa" };
		String[] fixedAccents = new String[] { "a", "e", "i", "o", "u" };

		String converted = oldS.toLowerCase();

		for (int i = 0; i < originalAccents.length; i++) {
			converted = converted.replaceAll(originalAccents[i],
					fixedAccents[i]);
		}
		
		return converted;
		
	}
    public static boolean isTabletLandscape(Context context) {
    	return isTablet(context) && isLandscape(context);
    }
    public static boolean isLandscape(Context context) {
    	int orientation = context.getResources().getConfiguration().orientation;
		return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
    public static boolean isTablet(Context context) {
        // The resource system picks the value of R.bool.isTablet from the current device
        // configuration.
        return context.getResources().getBoolean(R.bool.isTablet);
    }

	public static boolean isMarshmallowOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static float dpToPx(float dp, Context context){
		// densityDpi / 160 is the scale from dp to pixels; on a 480 dpi screen it is 3, so 10 dp
		// gives 30 px, and pxToDp divides by the same factor.
		return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
	}

	public static float pxToDp(float px, Context context){
		return px / (context.getResources().getDisplayMetrics().densityDpi / 160f);
	}
	
	public static ActivityManager.MemoryInfo getMemoryInfo(Context context){
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// getMemoryInfo fills the passed object in place, and that object is what this method
		// returns.
		activityManager.getMemoryInfo(mi);
		return mi;
	}

	public static String	getSearchRadius(Context context){
		SharedPreferences settings = context.getSharedPreferences("PreferencesConfigurations", Context.MODE_PRIVATE);
		// The radius is stored as a string under "km"; "3000" is returned when nothing has been
		// saved yet.
		String value = settings.getString("km", "3000");
		return value;
	}
	
	public static boolean isLollipopOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean isKitKatOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
	
}

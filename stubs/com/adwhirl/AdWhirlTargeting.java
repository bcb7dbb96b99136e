// Stand-in for AdWhirl's AdWhirlTargeting, not the real library: logs each setting.
package com.adwhirl;

import android.util.Log;

public class AdWhirlTargeting {
	/**
	 * Only MALE is declared here, unlike the library's Gender, which also has FEMALE.
	 */
	public enum Gender { MALE }

	public static void setAge(int age) { Log.i("AdWhirl", "setAge " + age); }

	public static void setGender(Gender g) { Log.i("AdWhirl", "setGender " + g); }

	public static void setKeywords(String k) { Log.i("AdWhirl", "setKeywords " + k); }

	public static void setPostalCode(String c) { Log.i("AdWhirl", "setPostalCode " + c); }

	public static void setTestMode(boolean t) { Log.i("AdWhirl", "setTestMode " + t); }
}

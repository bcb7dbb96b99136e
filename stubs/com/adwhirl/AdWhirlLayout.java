// Stand-in for AdWhirl's AdWhirlLayout, not the real library: an empty banner layout; logs each call.
package com.adwhirl;

import android.app.Activity;
import android.util.Log;
import android.widget.RelativeLayout;

public class AdWhirlLayout extends RelativeLayout {
	public interface AdWhirlInterface {
		void adWhirlGeneric();
	}

	public AdWhirlLayout(Activity activity, String key) {
		super(activity);
		Log.i("AdWhirl", "AdWhirlLayout " + key);
	}

	public void setAdWhirlInterface(AdWhirlInterface i) { Log.i("AdWhirl", "setAdWhirlInterface"); }

	public void setMaxWidth(int w) { Log.i("AdWhirl", "setMaxWidth " + w); }

	public void setMaxHeight(int h) { Log.i("AdWhirl", "setMaxHeight " + h); }
}

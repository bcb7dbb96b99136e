package com.prinenor.fortboyard;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android refuses an implicit service intent only for apps that target SDK 21 or later; Robolectric
 * refuses it whatever the target. This host shadow does as Android does, so the app (target 19)
 * binds its billing services as it would on a device.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class HostContextImpl extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
			super.validateServiceIntent(service);
	}
}

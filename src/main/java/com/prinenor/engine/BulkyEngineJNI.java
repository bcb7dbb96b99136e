/*
 * Declares static native entry points through which the Java side hands lifecycle, surface, frame,
 * input, sensor, purchase and sharing events to native code. Calling any of them before the
 * library that binds them is loaded throws UnsatisfiedLinkError.
 */
package com.prinenor.engine;

import android.app.Activity;
import android.hardware.SensorEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class BulkyEngineJNI {
	public static Activity activity;

	/**
	 * Holds no state; every member is static, so the calls never need an instance.
	 */
	public BulkyEngineJNI() {}

	public static native void onCreate();

	public static native void onCurrencyRedeemed(int count);

	public static native void onDemoUnlocked();

	public static native void onDestroy();

	public static native void onDrawFrame();

	public static native void onInAppItemInfoRetrieved(Object[] p_itemInfosAndId);

	public static native void onItemBought(int p_nItemId);

	/**
	 * Events passed here from the surface view are copies made on the UI thread, and the calls
	 * arrive on the GL thread.
	 */
	public static native void onKeyDownEvent(int keyCode, KeyEvent event);

	public static native void onKeyUpEvent(int keyCode, KeyEvent event);

	public static native void onPause();

	public static native void onRestart();

	public static native void onResume();

	public static native void onScreenOrientationChanged(int nScreenOrientation);

	public static native void onSensorAccelerometerEvent(SensorEvent event);

	public static native void onSensorGyroscopeEvent(SensorEvent event);

	public static native void onSensorMagneticFieldEvent(SensorEvent event);

	public static native void onSensorOrientationEvent(SensorEvent event);

	public static native void onStart();

	public static native void onStop();

	public static native void onSurfaceChanged(int width, int height);

	public static native void onSurfaceCreated();

	public static native void onTouchEvent(MotionEvent event);

	public static native void onTrackballEvent(MotionEvent event);

	public static native void onTweetSuccessful();
}

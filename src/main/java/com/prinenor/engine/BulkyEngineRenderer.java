/*
 * Forwards GLSurfaceView's three renderer callbacks, which run on the GL thread, to native code,
 * each under the one lock in mutexRenderer.
 */
package com.prinenor.engine;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class BulkyEngineRenderer implements GLSurfaceView.Renderer {
	/**
	 * Public so other code can lock the same object and keep its work from overlapping a native
	 * surface or frame call.
	 */
	public Object mutexRenderer;

	public BulkyEngineRenderer() {
		mutexRenderer = new Object();
	}

	/**
	 * The lock is held for the whole native frame, so any other holder waits until drawing ends.
	 */
	public void onDrawFrame(GL10 gl) {
		synchronized (mutexRenderer) {
			BulkyEngineJNI.onDrawFrame();
		}
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if (BulkyEngineLog.DEBUGGABLE)
			Log.i("BulkyEngine", "*** BulkyEngineRenderer.onSurfaceChanged(" + gl.toString() + ", " + width + ", " + height + ") Thread.ID=" + Thread.currentThread().getId() + " ***");
		synchronized (mutexRenderer) {
			BulkyEngineJNI.onSurfaceChanged(width, height);
		}
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if (BulkyEngineLog.DEBUGGABLE)
			Log.i("BulkyEngine", "*** BulkyEngineRenderer.onSurfaceCreated(" + gl.toString() + ", " + config.toString() + ") Thread.ID=" + Thread.currentThread().getId() + " ***");
		synchronized (mutexRenderer) {
			BulkyEngineJNI.onSurfaceCreated();
		}
	}
}

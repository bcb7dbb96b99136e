/*
 * Hosts the engine's OpenGL view. It installs a renderer whose callbacks run on the GL thread, and
 * turns touch, trackball, key, orientation and sensor input into runnables queued onto that same
 * thread, where each calls a static native entry point. Each runnable keeps its own copy of the
 * event, because the caller's object may be reused or recycled once the UI-thread handler returns.
 * Layout and measure pass through to the base view, and measure also notifies the activity's soft
 * keyboard when there is one.
 */
package com.prinenor.engine;

import android.hardware.SensorEvent;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Constructor;

public class BulkyEngineGLSurfaceView extends GLSurfaceView {
	protected BulkyEngineRenderer	m_renderer;
	protected BulkyEngineActivity	m_activity;

	/**
	 * Focusable in touch mode so the view can still take key events after a touch. setRenderer
	 * starts the GL thread and may be called only once, so the renderer is created here and kept
	 * in m_renderer for getRenderer.
	 */
	public BulkyEngineGLSurfaceView(BulkyEngineActivity activity) {
		super(activity);
		m_activity = activity;
		setFocusable(true);
		setFocusableInTouchMode(true);
		m_renderer = new BulkyEngineRenderer();
		setRenderer(m_renderer);
	}

	public BulkyEngineRenderer getRenderer() {
		return m_renderer;
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (BulkyEngineLog.DEBUGGABLE)
			Log.i("BulkyEngine", "*** BulkyEngineGLSurfaceView.onLayout(" + changed + ", " + left + ", " + top + ", " + right + ", " + bottom + ") ***");
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (BulkyEngineLog.DEBUGGABLE)
			Log.i("BulkyEngine", "*** BulkyEngineGLSurfaceView.onMeasure(" + View.MeasureSpec.toString(widthMeasureSpec) + ", " + View.MeasureSpec.toString(heightMeasureSpec) + ") ***");
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The keyboard is told after super.onMeasure, so the view's own size is already set; when
		// getSoftKeyboard returns null this step is skipped.
		BulkyEngineSoftKeyboard softKeyboard = m_activity.getSoftKeyboard();
		if (softKeyboard != null)
			softKeyboard.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Base for queued key runnables: the KeyEvent copy constructor gives the GL-thread runnable an
	 * event that later UI-thread input cannot change.
	 */
	abstract protected class QueueTypeKeyEvent implements Runnable {
		protected int		m_keyCode;
		protected KeyEvent	m_event;

		public QueueTypeKeyEvent(int keyCode, KeyEvent event) {
			m_keyCode = keyCode;
			m_event = new KeyEvent(event);
		}
	}

	abstract protected class QueueTypeMotionEvent implements Runnable {
		protected MotionEvent m_event;

		public QueueTypeMotionEvent(MotionEvent event) {
			// MotionEvent.obtain builds a new event with the same data, since the framework
			// recycles the original after dispatch.
			m_event = MotionEvent.obtain(event);
		}
	}

	abstract protected class QueueTypeScreenOrientationChanged implements Runnable {
		protected int m_nScreenOrientation;

		public QueueTypeScreenOrientationChanged(int nScreenOrientation) {
			m_nScreenOrientation = nScreenOrientation;
		}
	}

	abstract protected class QueueTypeSensorEvent implements Runnable {
		protected SensorEvent m_event;

		public QueueTypeSensorEvent(SensorEvent event) {
			// The event is copied, like key and motion events, because the framework reuses it for
			// later readings before the runnable runs on the GL thread. Older Android versions give
			// SensorEvent no public constructor, so its package-private one, which every version
			// has, is used; without it the event is kept as passed.
			try {
				Constructor<SensorEvent> copy = SensorEvent.class.getDeclaredConstructor(int.class);
				copy.setAccessible(true);
				m_event = copy.newInstance(event.values.length);
				System.arraycopy(event.values, 0, m_event.values, 0, event.values.length);
				m_event.sensor = event.sensor;
				m_event.accuracy = event.accuracy;
				m_event.timestamp = event.timestamp;
			} catch (Exception e) {
				m_event = event;
			}
		}
	}

	/**
	 * Always returns true, so every touch is consumed here; native code sees it later, on the GL
	 * thread, in queue order.
	 */
	public boolean onTouchEvent(final MotionEvent event) {
		queueEvent(new QueueTypeMotionEvent(event) {
			public void run() {
				BulkyEngineJNI.onTouchEvent(m_event);
			}
		});
		return true;
	}

	public boolean onTrackballEvent(final MotionEvent event) {
		queueEvent(new QueueTypeMotionEvent(event) {
			public void run() {
				BulkyEngineJNI.onTrackballEvent(m_event);
			}
		});
		return true;
	}

	/**
	 * This view has no key override of its own; the caller passes key codes in, and they reach
	 * native code on the GL thread.
	 */
	public void queueKeyDownEvent(int nKeyCode, KeyEvent event) {
		queueEvent(new QueueTypeKeyEvent(nKeyCode, event) {
			public void run() {
				BulkyEngineJNI.onKeyDownEvent(m_keyCode, m_event);
			}
		});
	}

	public void queueKeyUpEvent(int nKeyCode, KeyEvent event) {
		queueEvent(new QueueTypeKeyEvent(nKeyCode, event) {
			public void run() {
				BulkyEngineJNI.onKeyUpEvent(m_keyCode, m_event);
			}
		});
	}

	public void queueScreenOrientationChanged(int nScreenOrientation) {
		queueEvent(new QueueTypeScreenOrientationChanged(nScreenOrientation) {
			public void run() {
				BulkyEngineJNI.onScreenOrientationChanged(m_nScreenOrientation);
			}
		});
	}

	/**
	 * The four sensor queues differ only in the native entry they call; each first copies its
	 * event through QueueTypeSensorEvent.
	 */
	public void queueSensorAccelerometerEvent(SensorEvent event) {
		queueEvent(new QueueTypeSensorEvent(event) {
			public void run() {
				BulkyEngineJNI.onSensorAccelerometerEvent(m_event);
			}
		});
	}

	public void queueSensorGyroscopeEvent(SensorEvent event) {
		queueEvent(new QueueTypeSensorEvent(event) {
			public void run() {
				BulkyEngineJNI.onSensorGyroscopeEvent(m_event);
			}
		});
	}

	public void queueSensorMagneticFieldEvent(SensorEvent event) {
		queueEvent(new QueueTypeSensorEvent(event) {
			public void run() {
				BulkyEngineJNI.onSensorMagneticFieldEvent(m_event);
			}
		});
	}

	public void queueSensorOrientationEvent(SensorEvent event) {
		queueEvent(new QueueTypeSensorEvent(event) {
			public void run() {
				BulkyEngineJNI.onSensorOrientationEvent(m_event);
			}
		});
	}
}

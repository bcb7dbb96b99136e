/*
 * Shows and hides the soft keyboard for the engine's view through the InputMethodManager, and
 * while it should be visible shows it again every 200 ms with a Handler timer. Every change to the
 * visible flag happens under m_mtxShowHide, and pause and resume save and restore visibility.
 */
package com.prinenor.engine;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

public class BulkyEngineSoftKeyboard {
	protected Context				m_context;
	protected InputMethodManager	m_imm;
	protected BulkyEngineGLSurfaceView	m_view;
	protected boolean				m_bVisible;
	protected boolean				m_bVisibleOnPause;

	public BulkyEngineSoftKeyboard(Context context, BulkyEngineGLSurfaceView view) {
		m_context = context;
		m_view = view;
		// m_imm may be null; show and hide then only update the flag.
		m_imm = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
		m_bVisible = false;
		m_bVisibleOnPause = false;
	}

	/**
	 * Does not cancel the timer; the pending re-show sees m_bVisible as false and ends the loop.
	 */
	protected void _hideSync() {
		m_bVisible = false;
		if (m_imm != null)
			m_imm.hideSoftInputFromWindow(m_view.getWindowToken(), 0);
	}

	protected void _showSync() {
		m_bVisible = true;
		if (m_imm != null)
			m_imm.showSoftInput(m_view, 0);
		// Show the keyboard again periodically while it should be visible; a re-show still pending
		// is dropped first, so one loop runs at a time
		m_timer.removeCallbacks(m_runTimer);
		m_timer.postDelayed(m_runTimer, TICK_SHOW_PERIOD);
	}

	public void hide() {
		if (BulkyEngineLog.DEBUGGABLE)
			Log.i("BulkyEngine", "BulkyEngineSoftKeyboard.Hide()");
		synchronized (m_mtxShowHide) {
			_hideSync();
		}
	}

	public boolean isVisible() {
		return m_bVisible;
	}

	public void onKeyEvent(int keyCode, KeyEvent event) {}

	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {}

	/**
	 * Remembers visibility at pause, so a keyboard shown before pause comes back on onResume and a
	 * hidden one stays hidden.
	 */
	public void onPause() {
		synchronized (m_mtxShowHide) {
			m_bVisibleOnPause = m_bVisible;
			if(m_bVisible)
				_hideSync();
		}
	}

	public void onResume() {
		synchronized (m_mtxShowHide) {
			if(m_bVisibleOnPause)
				_showSync();
		}
	}

	public void show() {
		if (BulkyEngineLog.DEBUGGABLE)
			Log.i("BulkyEngine", "BulkyEngineSoftKeyboard.Show()");
		synchronized (m_mtxShowHide) {
			_showSync();
		}
	}

	protected final int			TICK_SHOW_PERIOD	= 200;
	/**
	 * new Handler() binds to the creating thread's Looper, so this object must be built on a
	 * thread that has one, and the re-shows run there.
	 */
	protected Handler			m_timer				= new Handler();
	protected Runnable			m_runTimer			= new Runnable() {
		public void run() {
			synchronized (m_mtxShowHide) {
				if (m_bVisible)
					_showSync();
			}
		};
	};
	protected Object			m_mtxShowHide		= new Object();
}

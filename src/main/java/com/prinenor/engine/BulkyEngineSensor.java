/*
 * Wraps one hardware sensor and keeps its listener registered with the SensorManager only while
 * the sensor is both enabled and not paused. Enable and pause state are tracked separately, so a
 * sensor enabled while paused is registered on the next onResume, and one paused while enabled is
 * registered again on resume.
 */
package com.prinenor.engine;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class BulkyEngineSensor implements SensorEventListener {
	protected SensorEventListener	m_listener;
	protected boolean				m_bPaused;
	protected boolean				m_bEnabled;
	protected Sensor				m_sensor;
	protected SensorManager			m_sensorManager;
	protected int					m_nSensorDelay;

	/**
	 * Starts disabled and paused, so nothing is registered until enable(true) and onResume have
	 * both been called, in either order.
	 */
	protected BulkyEngineSensor(Sensor sensor, SensorManager sensorManager, SensorEventListener listener, int nSensorDelay) {
		m_sensor = sensor;
		m_sensorManager = sensorManager;
		m_listener = listener;
		m_nSensorDelay = nSensorDelay;
		m_bEnabled = false;
		m_bPaused = true;
	}

	/**
	 * Returns null when the sensor service is missing or the device has no default sensor of that
	 * type, so callers must check.
	 */
	public static BulkyEngineSensor getSensor(int sensorType, int nSensorDelay, BulkyEngineActivity listener) {
		BulkyEngineSensor bulkyEngineSensor = null;
		SensorManager sensorManager = (SensorManager) listener.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			Sensor sensor = sensorManager.getDefaultSensor(sensorType);
			if (sensor != null)
				bulkyEngineSensor = new BulkyEngineSensor(sensor, sensorManager, listener, nSensorDelay);
		}
		return bulkyEngineSensor;
	}

	/**
	 * Acts only on a change. While paused it just records the flag: enable(true) followed by
	 * onResume registers once.
	 */
	public void enable(boolean bEnable) {
		if (m_bEnabled != bEnable) {
			m_bEnabled = bEnable;
			if (!m_bPaused) {
				if (m_bEnabled)
					registerEvent();
				else
					unregisterEvent();
			}
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		m_listener.onAccuracyChanged(sensor, accuracy);
	}

	public void onPause() {
		m_bPaused = true;
		if (m_bEnabled)
			unregisterEvent();
	}

	public void onResume() {
		m_bPaused = false;
		if (m_bEnabled)
			registerEvent();
	}

	public void onSensorChanged(SensorEvent event) {
		m_listener.onSensorChanged(event);
	}

	/**
	 * Registers m_listener itself, not this object, so events go straight to the listener.
	 */
	protected void registerEvent() {
		m_sensorManager.registerListener(m_listener, m_sensor, m_nSensorDelay);
	}

	protected void unregisterEvent() {
		m_sensorManager.unregisterListener(m_listener, m_sensor);
	}
}

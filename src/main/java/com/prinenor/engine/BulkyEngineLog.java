package com.prinenor.engine;

/**
 * Logging switch of the engine shell. BulkyEngineActivity sets it from the manifest's debuggable
 * flag; the other classes log only while it is set.
 */
public class BulkyEngineLog {
	public static boolean DEBUGGABLE = false;
}

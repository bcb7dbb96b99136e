package com.prinenor.fortboyard;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The program's start under Robolectric, as Android starts it (see README):
 * mvn test -Dtest=Start [-Dobb=expansion.zip] [-Dengine.trace=trace.txt]
 * The expansion file, when given, is put where the device keeps it; then the manifest's LAUNCHER
 * activity runs, and each activity started and each dialog shown is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		String obb = System.getProperty("obb", "");
		if (!obb.isEmpty()) {
			File file = Host.obbFile();
			file.getParentFile().mkdirs();
			Files.copy(new File(obb).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Host.launch(Long.getLong("quiet", 5000), System.out);
	}
}

/*
 * Checks that launching the app with its expansion file present goes through the download screen
 * to the game, whose onCreate reaches the engine. A one-entry zip is written at Host.obbFile(),
 * then Host.launch follows each activity started until one quiet second passes.
 */
package com.prinenor.fortboyard;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.prinenor.service.download.BulkyDownloadActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void theLauncherStartsTheGameWhenTheExpansionFileIsThere() throws Exception {
		File obb = Host.obbFile();
		obb.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
			zip.putNextEntry(new ZipEntry("data.txt"));
			zip.write(1);
		}
		long mark = Host.traceMark();

		List<Activity> started = Host.launch(1000, System.out);

		assertTrue(started.get(0) instanceof BulkyDownloadActivity);
		assertTrue(started.get(started.size() - 1) instanceof FortBoyardActivity);
		assertTrue(Host.awaitTrace(mark, "onCreate"));
	}
}

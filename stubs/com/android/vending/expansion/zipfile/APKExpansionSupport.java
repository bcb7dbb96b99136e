// Stand-in for the APK expansion zip library (com.android.vending.expansion.zipfile), not the real library:
// a working replacement of the outside library, with only the members the project calls.
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {
	// Opens main.<mainVersion>.<package>.obb, then patch.<patchVersion>.<package>.obb when patchVersion > 0,
	// from <external storage>/Android/obb/<package>/; null when neither is there.
	public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
		String pkg = ctx.getPackageName();
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg);
		ZipResourceFile zip = null;
		for (int i = 0; i < 2; i++) {
			int version = (i == 0) ? mainVersion : patchVersion;
			File f = new File(dir, ((i == 0) ? "main." : "patch.") + version + "." + pkg + ".obb");
			if ((i == 0 || version > 0) && f.isFile()) {
				if (zip == null) {
					zip = new ZipResourceFile();
				}
				zip.addZip(f);
			}
		}
		return zip;
	}
}

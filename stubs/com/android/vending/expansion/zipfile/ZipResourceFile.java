// Stand-in for the APK expansion zip library (com.android.vending.expansion.zipfile), not the real library:
// a working replacement of the outside library, with only the members the project calls.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
	private static class Entry {
		File file;
		ZipFile zip;
		int method;
		long size, header;
	}

	// Entry name -> where it is; a file added later (the patch) wins
	private final HashMap<String, Entry> mEntries = new HashMap<String, Entry>();

	ZipResourceFile() {
	}

	// Reads the central directory of a zip for each entry's method, size and local header offset
	void addZip(File f) throws IOException {
		ZipFile zip = new ZipFile(f);
		RandomAccessFile raf = new RandomAccessFile(f, "r");
		try {
			// The end of central directory record is the last "PK\5\6" of the file
			long at = raf.length() - 22;
			for (raf.seek(at); raf.readInt() != 0x504b0506; raf.seek(--at)) {
			}
			raf.seek(at + 12);
			byte[] cd = new byte[Integer.reverseBytes(raf.readInt())];
			raf.seek(Integer.reverseBytes(raf.readInt()) & 0xffffffffL);
			raf.readFully(cd);
			ByteBuffer b = ByteBuffer.wrap(cd).order(ByteOrder.LITTLE_ENDIAN);
			for (int p = 0; p + 46 <= cd.length && b.getInt(p) == 0x02014b50; ) {
				int n = b.getShort(p + 28) & 0xffff;
				Entry e = new Entry();
				e.file = f;
				e.zip = zip;
				e.method = b.getShort(p + 10);
				e.size = b.getInt(p + 20) & 0xffffffffL;
				e.header = b.getInt(p + 42) & 0xffffffffL;
				mEntries.put(new String(cd, p + 46, n, StandardCharsets.UTF_8), e);
				p += 46 + n + (b.getShort(p + 30) & 0xffff) + (b.getShort(p + 32) & 0xffff);
			}
		} finally {
			raf.close();
		}
	}

	public InputStream getInputStream(String name) throws IOException {
		Entry e = mEntries.get(name);
		return (e == null) ? null : e.zip.getInputStream(e.zip.getEntry(name));
	}

	// Only a STORED entry has its bytes as they are in the file: null for others
	public AssetFileDescriptor getAssetFileDescriptor(String name) throws IOException {
		Entry e = mEntries.get(name);
		if (e == null || e.method != ZipEntry.STORED) {
			return null;
		}
		RandomAccessFile raf = new RandomAccessFile(e.file, "r");
		try {
			// Local file header: 30 bytes, then the name and the extra field, whose lengths are at 26 and 28
			raf.seek(e.header + 26);
			long data = e.header + 30 + (Short.reverseBytes(raf.readShort()) & 0xffff) + (Short.reverseBytes(raf.readShort()) & 0xffff);
			return new AssetFileDescriptor(ParcelFileDescriptor.open(e.file, ParcelFileDescriptor.MODE_READ_ONLY), data, e.size);
		} finally {
			raf.close();
		}
	}
}

/*
 * Builds an expansion zip in memory with one deflated and one stored entry and serves it, with a
 * description XML, from an in-process HTTPS server. It then launches the program and checks which
 * activities start and which error dialog shows. launch() clears BulkyDownloadActivity's static
 * state, runs Host.launch and, when told to, answers the size popup and follows what starts after
 * it. serveXml publishes the XML with a chosen md5, so a test decides whether the checksum
 * matches. call() reaches the engine's private expansion readers by reflection.
 */
package com.prinenor.service.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;

import com.prinenor.engine.BulkyEngineActivity;
import com.prinenor.engine.R;
import com.prinenor.fortboyard.FortBoyardActivity;
import com.prinenor.fortboyard.Host;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The download flow as a user meets it: the launcher BulkyDownloadActivity, the CDN (an HTTPS
 * server on loopback port 443 with the build's certificate for cdn.example, which the surefire JVM
 * maps to 127.0.0.1 and trusts), then FortBoyardActivity reading its data from the expansion file.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadFlowTest {
	private static final String DIR = "/fortboyard/android/premium/V2/";
	private final Map<String, byte[]> cdn = new HashMap<String, byte[]>();
	/**
	 * 3 << 19 = 3 × 524288 = 1572864 bytes, which the popup and progress texts show as 1.5.
	 */
	private final byte[] stored = new byte[3 << 19]; // 1.5 MB
	private byte[] obb;
	private HttpsServer server;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < stored.length; i++)
			stored[i] = (byte) (i % 251);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("text/hello.txt"));
			zip.write("hello".getBytes());
			ZipEntry entry = new ZipEntry("sound/music.ogg");
			// A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
			// throws; its bytes then sit in the zip exactly as written.
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(stored.length);
			CRC32 crc = new CRC32();
			crc.update(stored);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(stored);
		}
		obb = bytes.toByteArray();
		// Served under the same path the XML's url names.
		cdn.put(DIR + "main.zip", obb);
		// The build's keystore, which the JVM trusts, holds the server's key too
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		// Only key managers are given; a null trust manager and a null random make TLS use its
		// defaults.
		tls.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		// A thread for each connection: the download opens one that sends no request before the next
		server.setExecutor(Executors.newCachedThreadPool());
		// Answers each path from the cdn map; a path that is not there gets 404 with no body
		// (length -1), as the XML does after cdn.clear().
		server.createContext("/", x -> {
			byte[] body = cdn.get(x.getRequestURI().getPath());
			x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				x.getResponseBody().write(body);
			x.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		// stop(0) closes at once; the executor is shut down on its own because stopping the server
		// does not end its threads.
		server.stop(0);
		((ExecutorService) server.getExecutor()).shutdownNow();
	}

	private void serveXml(String md5) {
		// versioncode 12 and a size of obb.length; the md5 is used as given, so a test can serve a
		// wrong one.
		cdn.put(DIR + "bulkydownload_android.xml", ("<dlcs><dlc versioncode=\"12\" md5=\"" + md5 + "\" size=\"" + obb.length
				+ "\"><url>https://cdn.example" + DIR + "main.zip</url></dlc></dlcs>").getBytes());
	}

	/**
	 * Runs the program from its launcher; when accept is given, the ask popup gives the size and the
	 * user answers it. BulkyDownloadActivity keeps its state in static fields: reset them first.
	 */
	private List<Activity> launch(Boolean accept) throws Exception {
		BulkyDownloadActivity.bIsOver = false;
		BulkyDownloadActivity.bIsDownloadingFile = false;
		BulkyDownloadActivity.bIsActive = true;
		BulkyDownloadActivity.mXMLDocument = null;
		BulkyDownloadActivity.mFileMD5 = null;
		List<Activity> started = Host.launch(3000, System.out);
		if (accept != null) {
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			// The popup replaces XXX with the size in MB, about 1.5 for this zip.
			assertEquals(text(R.string.bulkydownload_request_popup_msg).replace("XXX", "1.5"), shadowOf(ask).getMessage().toString());
			ask.getButton(accept ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
			// Activities started after the answer are appended, so the last element is the newest
			// started.
			started.addAll(Host.follow(null, 3000, System.out));
		}
		return started;
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void assertError(int id) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(text(id), shadowOf(dialog).getMessage().toString());
	}

	private static Object call(Activity game, String method, String name) throws Exception {
		// getDeclaredMethod finds only methods declared on BulkyEngineActivity itself, not
		// inherited ones.
		Method m = BulkyEngineActivity.class.getDeclaredMethod(method, String.class);
		m.setAccessible(true);
		return m.invoke(game, name);
	}

	@Test
	public void aDownloadWhoseMd5MatchesStartsTheGameWhichReadsItsData() throws Exception {
		// %032x prints the digest as an unsigned 128-bit number padded to 32 hex digits, keeping
		// leading zeros.
		serveXml(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(obb))));

		List<Activity> started = launch(true);

		Activity game = started.get(started.size() - 1);
		assertTrue(game instanceof FortBoyardActivity);
		assertArrayEquals(obb, Files.readAllBytes(Host.obbFile().toPath()));
		assertEquals("100%", BulkyDownloadActivity.mDownloadPercentTextView.getText().toString());
		// 1572864 bytes show as 1.5 MB on both sides once the download ends.
		assertEquals("1.5 MB / 1.5 MB", BulkyDownloadActivity.mDownloadProgressTextView.getText().toString());
		try (InputStream in = (InputStream) call(game, "openInAPKExpansion", "text/hello.txt")) {
			assertEquals("hello", new String(in.readAllBytes()));
		}
		AssetFileDescriptor fd = (AssetFileDescriptor) call(game, "openFdInAPKExpansion", "sound/music.ogg");
		assertEquals(stored.length, fd.getLength());
		// Left open: closing a ParcelFileDescriptor under Robolectric needs java.io opened to it
		assertArrayEquals(stored, fd.createInputStream().readAllBytes());
	}

	@Test
	public void aWrongMd5NoXmlOrARefusalShowsItsErrorAndStartsNoGame() throws Exception {
		serveXml("0123456789abcdef0123456789abcdef");
		// A single activity means only the launcher ran and no game followed.
		assertEquals(1, launch(true).size());
		assertError(R.string.bulkydownload_download_process_error);
		// The rejected download leaves nothing in the obb folder.
		assertEquals(0, Host.obbFile().getParentFile().list().length);

		assertEquals(1, launch(false).size());
		assertError(R.string.bulkydownload_download_refused);

		cdn.clear();
		// With no XML served no popup appears, so there is nothing to answer.
		assertEquals(1, launch(null).size());
		assertError(R.string.bulkydownload_download_xml_error);
	}

	@Test
	public void withoutNetworkAFileInPlaceStartsTheGameAndNoFileShowsNoInternet() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A null active network stands for no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		File file = Host.obbFile();
		file.getParentFile().mkdirs();
		// A file already at Host.obbFile() must let the game start with no network.
		Files.write(file.toPath(), obb);
		List<Activity> started = launch(null);
		assertTrue(started.get(started.size() - 1) instanceof FortBoyardActivity);

		file.delete();
		assertEquals(1, launch(null).size());
		assertError(R.string.bulkydownload_no_internet);
	}
}

/*
 * Drives the game activity's sendATTag against a loopback HttpServer that records each request URI
 * in a queue, aiming the tag at it through its sub-domain and log domain. The tests check a hit's
 * contents, storing and later sending in OfflineModeRequired and OfflineModeAlways, sendNow before
 * any tag exists, and deleting stored hits. Hits arrive on other threads, so the tests poll the
 * queue with 10 s timeouts. Database counts are read after waitFor, which also waits out the tag's
 * queued worker tasks.
 */
package com.at;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prinenor.engine.BulkyEngineActivity;
import com.prinenor.fortboyard.FortBoyardActivity;
import com.prinenor.fortboyard.Host;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Hits from the game activity's sendATTag to a loopback hit server. ATTag.INSTANCE is a static
 * singleton that outlives a Robolectric test (its database belongs to the old context), so each
 * test starts with it reset to null through reflection, and stops it at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class ATTagTest {
	/**
	 * Filled on the server's handler thread and drained by poll on the test thread.
	 */
	private final BlockingQueue<String> hits = new LinkedBlockingQueue<String>();
	private HttpServer server;
	/**
	 * Kept so that startServer(port) can bring the server back on the same port after a stop.
	 */
	private int port;
	private FortBoyardActivity game;
	private ATTag tag;

	@Before
	public void setUp() throws Exception {
		// Cleared before the game starts, so the tag is built anew for this test's context.
		instance().set(null, null);
		// Port 0 lets the system pick a free port, which is read back just below.
		startServer(0);
		port = server.getAddress().getPort();
	}

	@After
	public void tearDown() throws Exception {
		server.stop(0);
		// Stopped only when a test created a tag; the sendNow test expects none to exist before
		// the game starts.
		if (instance().get(null) != null)
			((ATTag) instance().get(null)).stop();
		instance().set(null, null);
	}

	@Test
	public void aHitReachesTheServerWithPageLevel2FormsAndPhoneInfo() throws Exception {
		startGame();

		// Expected encodings: "Home page" becomes Home+page and "a&b" becomes a%26b; s2=3 is not
		// passed here, so the game's sendATTag adds it.
		game.sendATTag("p", "Home page", new String[] { "a&b", "c" });

		String hit = hits.poll(10, TimeUnit.SECONDS);
		assertTrue(hit, hit.startsWith("/hit.xitif?s=YOUR_AT_SITE_ID&vtag="));
		assertTrue(hit, hit.contains("&p=Home+page&s2=3&f1=a%26b&f2=c&cn="));
		// The level-2 parameter must appear exactly once.
		assertEquals(hit, hit.indexOf("&s2="), hit.lastIndexOf("&s2="));
		assertTrue(hit, hit.contains(new ATPhoneInformation(game).toString() + "&na="));
		assertTrue(hit, hit.contains("&uid=" + tag.getUniqueId() + "&model="));
		assertTrue(hit, hit.contains("&hl="));
	}

	@Test
	public void requiredModeStoresAHitWhileTheServerIsDownAndSendsItFirstOnceUp() throws Exception {
		startGame();
		tag.setOfflineMode(ATTag.OfflineMode.OfflineModeRequired);
		// With the server down, the send fails, so the hit has to be stored.
		server.stop(0);
		long before = System.currentTimeMillis();

		game.sendATTag("p", "Shop", null);

		waitFor(() -> tag.getNbHitsOffline() == 1);
		// Hit 1 is dated between the send and now; index 2 gives null because only one hit is
		// stored.
		long date = tag.getDateFromHit(1).getTime();
		assertTrue(before <= date && date <= System.currentTimeMillis());
		assertNull(tag.getDateFromHit(2));

		startServer(port);
		game.sendATTag("p", "Next", null);

		String stored = hits.poll(10, TimeUnit.SECONDS);
		// The stored hit arrives before the new one and keeps the cn=offline it was stored with.
		assertTrue(stored, stored.contains("&p=Shop&s2=3&cn=offline"));
		String next = hits.poll(10, TimeUnit.SECONDS);
		assertTrue(next, next.contains("&p=Next&s2=3&cn="));
		waitFor(() -> tag.getNbHitsOffline() == 0);
	}

	@Test
	public void sendNowBeforeInitDoesNothingAndAlwaysModeStoresUntilSendNow() throws Exception {
		// A row written straight into the database before any tag exists.
		ATDbHelper db = new ATDbHelper(RuntimeEnvironment.getApplication());
		db.insertUrl("http://localhost:" + port + "/hit.xitif?s=old");

		ATTag.sendNow();

		// sendNow created no tag and left the row in place.
		assertNull(instance().get(null));
		assertEquals(1, db.getCount());
		startGame();
		tag.setOfflineMode(ATTag.OfflineMode.OfflineModeAlways);

		game.sendATTag("p", "Always", null);

		// The old row plus the new hit, and no request made in this mode.
		assertEquals(2, tag.getNbHitsOffline());
		assertTrue(hits.isEmpty());
		ATTag.sendNow();
		// The stored URL is sent as stored, so the server sees only its path and query.
		assertEquals("/hit.xitif?s=old", hits.poll(10, TimeUnit.SECONDS));
		String always = hits.poll(10, TimeUnit.SECONDS);
		assertTrue(always, always.contains("&p=Always&s2=3&cn=offline"));
		waitFor(() -> tag.getNbHitsOffline() == 0);

		for (String page : new String[] { "a", "b", "c" })
			game.sendATTag("p", page, null);
		// 3 stored hits less 2 deleted leaves 1; asking for 5 with 1 left empties the store.
		tag.deleteHitsOffline(2);
		assertEquals(1, tag.getNbHitsOffline());
		tag.deleteHitsOffline(5);
		assertEquals(0, tag.getNbHitsOffline());
		assertTrue(hits.isEmpty());
	}

	private void startGame() {
		game = Host.game().get();
		tag = BulkyEngineActivity.attag;
		// The host and port of the loopback server, so hits leave only for 127.0.0.1.
		tag.setSubDomain("localhost");
		tag.setLogDomain(":" + port);
	}

	private void startServer(int at) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", at), 0);
		server.createContext("/", exchange -> {
			hits.add(exchange.getRequestURI().toString());
			// 204 with length -1 sends no body.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
	}

	private static Field instance() throws Exception {
		// The private static singleton field, reached through reflection for both get and set.
		Field field = ATTag.class.getDeclaredField("INSTANCE");
		field.setAccessible(true);
		return field;
	}

	/**
	 * Waits for the condition, then until the worker's queued passes are over: each pass ends by
	 * closing the database, which a read or write on this thread must not overlap.
	 */
	private void waitFor(BooleanSupplier condition) throws Exception {
		// Polls every 20 ms and fails with "timed out" after 10 s.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20))
			assertTrue("timed out", System.currentTimeMillis() < end);
		// An empty task submitted to the tag's worker; the get waits up to 10 s for it to finish.
		Field worker = ATTag.class.getDeclaredField("mAsyncLoader");
		worker.setAccessible(true);
		((ExecutorService) worker.get(tag)).submit(() -> {}).get(10, TimeUnit.SECONDS);
	}
}

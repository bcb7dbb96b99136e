/*
 * Runs the game's purchase and unlock flows with the store set to NEXWAY, answering each purchase
 * screen with Host.nexway's buy() result or with a cancel. The store field is static, so @Before
 * sets it and @After puts it back to null for the tests that follow. screen() takes the next
 * activity the application started and checks its sku.
 */
package com.prinenor.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.prinenor.fortboyard.FortBoyardActivity;
import com.prinenor.fortboyard.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NexwayStoreTest {
	static final String SKU = "com.prinenor.fortboyard.";

	@Before
	public void nexway() {
		ShopManager.store = ShopManager.Stores.NEXWAY;
	}

	@After
	public void reset() {
		ShopManager.store = null;
	}

	/** The purchase screen the game started, checked to be for sku. */
	static Intent screen(String sku) {
		Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("sku:" + SKU + sku, screen.getDataString());
		return screen;
	}

	@Test
	public void fullGameOwnedLeavesTheDemoUnlocked() throws Exception {
		Host.prepare();
		// The full game is bought before the activity exists, so only the game's own check at
		// startup can unlock the demo.
		Host.nexway.buy(SKU + "unlockfullgame");
		FortBoyardActivity game = Robolectric.buildActivity(FortBoyardActivity.class).setup().get();
		// Polls for up to 10 s and runs Host.idle() on each pass; the assertion fails the test
		// once the time runs out.
		for (long end = System.currentTimeMillis() + 10000; !game.isDemoUnlocked(); Thread.sleep(20)) {
			assertTrue(System.currentTimeMillis() < end);
			Host.idle();
		}
	}

	@Test
	public void purchaseGrantsTheItemOnlyWhenMade() throws Exception {
		FortBoyardActivity game = Host.game().get();
		long mark = Host.traceMark();
		game.buyItem(4, 1);
		shadowOf(game).receiveResult(screen("money4"), Activity.RESULT_OK, Host.nexway.buy(SKU + "money4"));
		assertTrue(Host.awaitTrace(mark, "onItemBought 4"));

		game.buyItem(5, 1);
		// A cancelled screen with no data must leave item 5 ungranted.
		shadowOf(game).receiveResult(screen("inapp008"), Activity.RESULT_CANCELED, null);
		assertFalse(Host.traceSince(mark).contains("onItemBought 5"));
	}

	@Test
	public void unlockSavesTheFlagAndTellsTheEngine() throws Exception {
		FortBoyardActivity game = Host.game().get();
		long mark = Host.traceMark();
		game.unlockDemo();
		shadowOf(game).receiveResult(screen("unlockfullgame"), Activity.RESULT_OK, Host.nexway.buy(SKU + "unlockfullgame"));
		assertTrue(Host.awaitTrace(mark, "onDemoUnlocked"));
		// Checks the unlock flag as well as the engine callback.
		assertTrue(game.isDemoUnlocked());
	}
}

package com.prinenor.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.prinenor.fortboyard.FortBoyardActivity;
import com.prinenor.fortboyard.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayPurchaseTest {
	static final String SKU = "com.prinenor.fortboyard.";

	/** As the program starts: no store chosen before the game activity. */
	@Before
	public void noStoreYet() {
		// The store choice is static, so each test sets it back to null; with no store chosen, the
		// flow below goes to the Google Play purchase screens.
		ShopManager.store = null;
	}

	/** The game with items 1 and 2 consumable and 5 not, registered as the engine does. */
	static FortBoyardActivity game() {
		FortBoyardActivity game = Host.game().get();
		game.addConsummableItem(1, SKU + "money1");
		game.addConsummableItem(2, SKU + "money2");
		game.addPermanentItem(5, SKU + "inapp008");
		return game;
	}

	/** Buys item id through the game; returns the purchase screen it started. */
	static Intent buy(FortBoyardActivity game, int id, String sku) {
		game.buyItem(id, 1);
		Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("sku:" + SKU + sku, screen.getDataString());
		return screen;
	}

	static boolean owned(String sku) {
		// Only purchases the service still holds are listed, so a consumed money1 is absent while
		// the kept inapp008 stays.
		return Host.googlePlay.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains(sku);
	}

	@Test
	public void infosFetchedAndConsumableBoughtReachTheEngine() throws Exception {
		FortBoyardActivity game = game();
		long mark = Host.traceMark();
		game.fetchInAppsInfos();
		// Each item shows in the trace as id, sku, price, a 0.0 value and the sku again, in the
		// order it was registered: 1, 2, then 5.
		assertTrue(Host.awaitTrace(mark, "onInAppItemInfoRetrieved 1 " + SKU + "money1 0.79 EUR 0.0 " + SKU + "money1 2 " + SKU
				+ "money2 1.59 EUR 0.0 " + SKU + "money2 5 " + SKU + "inapp008 0.00 EUR 0.0 " + SKU + "inapp008"));

		shadowOf(game).receiveResult(buy(game, 1, "money1"), Activity.RESULT_OK, Host.googlePlay.buy(SKU + "money1"));
		assertTrue(Host.awaitTrace(mark, "onItemBought 1"));
		// Item 1 is consumable, so by the time of this check the game has consumed it and the
		// service no longer lists it.
		assertFalse(owned(SKU + "money1"));
	}

	@Test
	public void nonConsumableKeptAndRefusedConsumeGrantsNothing() throws Exception {
		FortBoyardActivity game = game();
		long mark = Host.traceMark();
		shadowOf(game).receiveResult(buy(game, 5, "inapp008"), Activity.RESULT_OK, Host.googlePlay.buy(SKU + "inapp008"));
		assertTrue(Host.awaitTrace(mark, "onItemBought 5"));
		assertTrue(owned(SKU + "inapp008"));

		Intent screen = buy(game, 2, "money2");
		Intent result = Host.googlePlay.buy(SKU + "money2");
		// Consuming the token here first makes the game's own consume call get response 8, the
		// refused case this test needs.
		Host.googlePlay.consumePurchase(3, "", new JSONObject(result.getStringExtra("INAPP_PURCHASE_DATA")).getString("purchaseToken"));
		// With the log cleared, the wait below sees only the service lines written after the
		// result arrives.
		ShadowLog.clear();
		shadowOf(game).receiveResult(screen, Activity.RESULT_OK, result);
		// the refused consume is logged by the service; the grant would follow at once
		for (long end = System.currentTimeMillis() + 10000; ShadowLog.getLogsForTag("GooglePlayBilling").isEmpty(); Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end);
		// The extra 200 ms gives a grant that follows the refused consume time to reach the trace
		// before the check.
		Thread.sleep(200);
		assertFalse(Host.traceSince(mark).contains("onItemBought 2"));
	}

	@Test
	public void restoreGrantsEachOwnedItem() throws Exception {
		FortBoyardActivity game = game();
		Host.googlePlay.buy(SKU + "money2");
		Host.googlePlay.buy(SKU + "inapp008");
		long mark = Host.traceMark();
		game.restoreItems();
		assertTrue(Host.awaitTrace(mark, "onItemBought 5"));
		assertTrue(Host.awaitTrace(mark, "onItemBought 2"));
		// Owning item 5 and item 2 does not unlock the demo.
		assertFalse(game.isDemoUnlocked());
	}
}

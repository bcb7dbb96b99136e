/*
 * Checks how the static ShopManager.store, set before the game starts, decides what buyItem and
 * unlockDemo do: purchase dialogs for the SMS store, requests logged under NexwayBilling, or
 * nothing for the default store. Each test sets the store, builds the game with Host.game(), then
 * reads dialogs, that log, intent-sender requests and the engine trace.
 */
package com.prinenor.fortboyard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.prinenor.service.ShopManager;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StoreSelectionTest {
	@After
	public void resetStore() {
		// store is static and outlives each test; clearing it lets the next game start pick its
		// default again.
		ShopManager.store = null;
	}

	/** The last call that reached the Nexway service (its stand-in logs each one). */
	private static String lastNexwayCall() {
		// Runs the main looper first so pending calls are logged; with nothing under the tag, get
		// throws IndexOutOfBoundsException.
		Host.idle();
		List<ShadowLog.LogItem> calls = ShadowLog.getLogsForTag("NexwayBilling");
		return calls.get(calls.size() - 1).msg;
	}

	@Test
	public void smsStoreOpensTheSmsPurchaseScreens() {
		ShopManager.store = ShopManager.Stores.SFR_SMS;
		FortBoyardActivity game = Host.game().get();
		game.buyItem(2, 1);
		Host.idle();
		assertEquals("Buy this item", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		game.unlockDemo();
		Host.idle();
		assertEquals("Buy the full game", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void nexwayStoreAsksTheNexwayService() {
		ShopManager.store = ShopManager.Stores.NEXWAY;
		FortBoyardActivity game = Host.game().get();
		game.buyItem(2, 1);
		assertEquals("getPurchaseIntent com.prinenor.fortboyard.money2", lastNexwayCall());
		// The purchase screen is launched through an intent sender for a result, with request code
		// 1001.
		assertEquals(1001, shadowOf(game).getLastIntentSenderRequest().requestCode);
		game.unlockDemo();
		assertEquals("getPurchaseIntent com.prinenor.fortboyard.unlockfullgame", lastNexwayCall());
	}

	@Test
	public void ownStoreHasNoDemoUnlock() {
		FortBoyardActivity game = Host.game().get();
		// With store left null, the game start has set it to GOOGLE_PLAY.
		assertEquals(ShopManager.Stores.GOOGLE_PLAY, ShopManager.store);
		long mark = Host.traceMark();
		game.unlockDemo();
		Host.idle();
		// unlockDemo leaves no trace, no dialog and no intent-sender request, and the demo stays
		// locked.
		assertEquals("", Host.traceSince(mark));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(game).getLastIntentSenderRequest());
		assertFalse(game.isDemoUnlocked());
	}
}

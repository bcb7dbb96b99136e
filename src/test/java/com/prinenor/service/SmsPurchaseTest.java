/*
 * Walks the SFR SMS purchase flow through its dialogs. buyItem or unlockDemo shows a price dialog,
 * and two positive clicks send an SMS. The purchase completes either when a reply holding the code
 * is in the SMS inbox as the sent intent is delivered, or when the user types that code. The
 * helpers act on the newest dialog, run Host.idle() after each action and poll for up to 10 s. The
 * expected code is worked out here from the token the game stores in the pxsmsunlock preferences.
 */
package com.prinenor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.prinenor.fortboyard.FortBoyardActivity;
import com.prinenor.fortboyard.Host;
import com.prinenor.fortboyard.R;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmsPurchaseTest {
	private FortBoyardActivity game;
	private long mark;

	@Before
	public void setUp() {
		ShopManager.store = ShopManager.Stores.SFR_SMS;
		game = Host.game().get();
		mark = Host.traceMark();
	}

	@After
	public void tearDown() {
		ShopManager.store = null;
	}

	@Test
	public void aRepliedPurchaseReachesTheEngine() throws Exception {
		game.buyItem(2, 1);
		Host.idle();
		// 1,59€ is the price shown for item 2.
		assertTrue(message().contains("1,59\u20ac"));
		click(AlertDialog.BUTTON_POSITIVE);
		click(AlertDialog.BUTTON_POSITIVE);
		TextSmsParams sms = sms();
		assertEquals("81039", sms.getDestinationAddress());
		// The SMS text must carry the token the game saved for item 2, read back from its
		// preferences.
		assertTrue(sms.getText().contains("NDkxNTJfMDJfMDNfMDNfB3 " + token(2)));
		// The reply is in the inbox before the sent result is delivered, so it is already there
		// when that result arrives.
		reply(2);
		deliver(sms.getSentIntent(), Activity.RESULT_OK);
		assertTrue(Host.awaitTrace(mark, "onItemBought 2"));
		assertEquals(game.getString(R.string.sfr_payment_accepted), title());
	}

	@Test
	public void aFailedSendShowsTheFailureScreenAndATypedCodeIsChecked() throws Exception {
		game.buyItem(3, 1);
		Host.idle();
		click(AlertDialog.BUTTON_POSITIVE);
		click(AlertDialog.BUTTON_POSITIVE);
		// RESULT_ERROR_NO_SERVICE makes the send fail, which must bring up the failure screen.
		deliver(sms().getSentIntent(), SmsManager.RESULT_ERROR_NO_SERVICE);
		await(() -> game.getString(R.string.sfr_sending_sms_failed).equals(title()));

		// retry; the SMS goes out but no reply comes: the user leaves the wait and buys again
		clickView(R.id.sfr_screenf_button1);
		click(AlertDialog.BUTTON_POSITIVE);
		deliver(sms().getSentIntent(), Activity.RESULT_OK);
		click(AlertDialog.BUTTON_NEGATIVE);
		game.buyItem(3, 1);
		Host.idle();
		// Opens code entry from the purchase screen that buyItem showed again for item 3.
		clickView(R.id.sfr_screenh_button2);
		AlertDialog entry = dialog();

		String code = code(3);
		// A wrong code (the right six digits followed by 0) must give a toast naming what was
		// typed, keep the entry open and grant nothing.
		type(code + "0");
		assertEquals(code + "0 " + game.getString(R.string.sfr_enter_activation_code_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(entry.isShowing());
		assertFalse(Host.traceSince(mark).contains("onItemBought"));
		type(code);
		assertTrue(Host.awaitTrace(mark, "onItemBought 3"));
		// the waiting poll ends on the cleared purchase
		await(() -> dialog() != entry);
	}

	@Test
	public void theDemoUnlockRunsTheSameFlow() throws Exception {
		assertFalse(game.isDemoUnlocked());
		game.unlockDemo();
		Host.idle();
		assertTrue(message().contains("4,99\u20ac"));
		click(AlertDialog.BUTTON_POSITIVE);
		click(AlertDialog.BUTTON_POSITIVE);
		TextSmsParams sms = sms();
		reply(0);
		deliver(sms.getSentIntent(), Activity.RESULT_OK);
		assertTrue(Host.awaitTrace(mark, "onDemoUnlocked"));
		assertTrue(game.isDemoUnlocked());
		// Clearing these preferences also clears the unlock, which shows the flag is kept in
		// pxsmsunlock.
		prefs().edit().clear().commit();
		assertFalse(game.isDemoUnlocked());
	}

	private android.content.SharedPreferences prefs() {
		return game.getSharedPreferences("pxsmsunlock", Context.MODE_PRIVATE);
	}

	private String token(int ext) {
		// Tokens are keyed by a three-digit number: item_002_tkn for item 2, and item_000_tkn for
		// the demo unlock, which uses 0.
		return prefs().getString(String.format("item_%03d_tkn", ext), "");
	}

	/** The code the platform would send back for the stored token. */
	private String code(int ext) throws Exception {
		// Takes the MD5 of the token followed by YOUR_APP_KEY. Each of the first three bytes, read
		// as 0-255, is taken mod 100 to give two digits: bytes 200, 5 and 99 give 000599.
		byte[] d = MessageDigest.getInstance("MD5").digest((token(ext) + "YOUR_APP_KEY").getBytes());
		return String.format("%02d%02d%02d", (d[0] & 255) % 100, (d[1] & 255) % 100, (d[2] & 255) % 100);
	}

	private void reply(int ext) throws Exception {
		RoboCursor inbox = new RoboCursor();
		inbox.setColumnNames(Arrays.asList("body"));
		inbox.setResults(new Object[][]{{"Your code: " + code(ext) + ". Thanks"}});
		shadowOf(game.getContentResolver()).setCursor(Uri.parse("content://sms/inbox"), inbox);
	}

	private TextSmsParams sms() throws Exception {
		await(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
		TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// Clearing the last message makes the next sms() call wait for a new one instead of
		// returning this one again.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		return sms;
	}

	private void deliver(PendingIntent intent, int result) throws Exception {
		// Sends the SMS's sent intent with result as its result code, as the platform does after a
		// send, then runs Host.idle().
		intent.send(game, result, null);
		Host.idle();
	}

	private void type(String code) {
		((EditText) dialog().findViewById(R.id.sfr_screenk_input1)).setText(code);
		clickView(R.id.sfr_screenk_button1);
	}

	private static AlertDialog dialog() {
		// Always the newest dialog, so each helper acts on the screen the flow showed last.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String title() {
		return String.valueOf(shadowOf(dialog()).getTitle());
	}

	private static String message() {
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	private static void click(int button) {
		// Host.idle() after the click lets the click handler and the next screen run before the
		// test looks again.
		dialog().getButton(button).performClick();
		Host.idle();
	}

	private static void clickView(int id) {
		dialog().findViewById(id).performClick();
		Host.idle();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Checks every 20 ms for up to 10 s, with Host.idle() between checks; the assertion fails
		// once the deadline passes.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue(System.currentTimeMillis() < end);
			Host.idle();
		}
	}
}

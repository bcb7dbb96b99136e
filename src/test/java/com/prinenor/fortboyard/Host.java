package com.prinenor.fortboyard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;
import com.prinenor.service.ShopManager;
import com.privelor.billing.service.AppbillingStandIn;
import com.privelor.billing.service.IAppbillingService;

import java.io.File;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part of Android for the program under Robolectric: the billing services it binds
 * to, the expansion file's place, starting activities as Android would, and the engine stand-in's
 * trace (BULKYENGINE_TRACE).
 */
public final class Host {
	public static InAppBillingStandIn googlePlay;
	public static AppbillingStandIn nexway;
	private static final File TRACE = new File(System.getenv("BULKYENGINE_TRACE"));

	/**
	 * Prepares the device: external storage mounted, and the Google Play and Nexway billing
	 * stand-ins registered for the intents the app binds with.
	 */
	public static void prepare() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		ShopManager shop = ShopManager.getInstance();
		googlePlay = new InAppBillingStandIn(app);
		nexway = new AppbillingStandIn(app);
		for (Map.Entry<Integer, String> item : shop.getItems().entrySet()) {
			String price = String.format(Locale.US, "%.2f EUR", shop.getPrices().get(item.getKey()));
			googlePlay.addProduct(item.getValue(), price, item.getValue());
			nexway.addProduct(item.getValue());
		}
		nexway.addProduct("com.prinenor.fortboyard.unlockfullgame");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND"),
				new ComponentName("com.android.vending", "InAppBillingService"), googlePlay);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(IAppbillingService.class.getName()),
				new ComponentName("com.privelor.billing", "AppbillingService"), nexway);
	}

	/** Where the device keeps the expansion file: main.<versionCode>.<package>.obb. */
	public static File obbFile() {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main.12." + pkg + ".obb");
	}

	/** The game activity, created, started, resumed and visible, with its services bound. */
	public static ActivityController<FortBoyardActivity> game() {
		prepare();
		ActivityController<FortBoyardActivity> game = Robolectric.buildActivity(FortBoyardActivity.class).setup();
		idle();
		return game;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds the manifest's LAUNCHER activity and follows what it starts (see follow); returns the
	 * activities started.
	 */
	public static List<Activity> launch(long quietMillis, PrintStream out) throws Exception {
		prepare();
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		return follow(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), quietMillis, out);
	}

	/**
	 * Builds the activity of next (when not null) and each activity that a running one starts
	 * (through broadcasts too), until none is started and no dialog shown for quietMillis. Prints
	 * each activity started and the title and message of each dialog shown; returns the activities.
	 */
	public static List<Activity> follow(Intent next, long quietMillis, PrintStream out) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<Activity> started = new ArrayList<Activity>();
		long lastEvent = System.currentTimeMillis();
		while (next != null || System.currentTimeMillis() - lastEvent < quietMillis) {
			if (next != null) {
				ResolveInfo info = app.getPackageManager().resolveActivity(next, 0);
				if (info == null && "http".equals(next.getScheme())) {
					// The browser: opens the page, and goes on where the page sends it
					HttpURLConnection page = (HttpURLConnection) new URL(next.getDataString()).openConnection();
					page.setInstanceFollowRedirects(false);
					out.println("browser: " + next.getDataString() + " -> " + page.getResponseCode());
					String location = page.getHeaderField("Location");
					next = location == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(location));
					lastEvent = System.currentTimeMillis();
					continue;
				} else if (info == null) {
					out.println("no activity for " + next);
				} else {
					out.println("activity started: " + info.activityInfo.name);
					Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
					started.add(Robolectric.buildActivity(type, next).setup().get());
				}
				lastEvent = System.currentTimeMillis();
			}
			idle();
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			if (shown.size() < dialogsPrinted)
				dialogsPrinted = 0;
			for (; dialogsPrinted < shown.size(); dialogsPrinted++, lastEvent = System.currentTimeMillis()) {
				if (shown.get(dialogsPrinted) instanceof AlertDialog) {
					AlertDialog dialog = (AlertDialog) shown.get(dialogsPrinted);
					out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
				}
			}
			next = shadowOf(app).getNextStartedActivity();
			if (next == null)
				Thread.sleep(50);
		}
		return started;
	}

	private static int dialogsPrinted;

	/** The length of the engine trace now, to read what reaches the engine from here on. */
	public static long traceMark() {
		return TRACE.length();
	}

	/** The engine trace written since mark. */
	public static String traceSince(long mark) {
		try {
			byte[] all = TRACE.exists() ? Files.readAllBytes(TRACE.toPath()) : new byte[0];
			return new String(all, (int) Math.min(mark, all.length), (int) Math.max(0, all.length - mark), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits up to ten seconds, running the main looper, until the engine trace since mark holds line. */
	public static boolean awaitTrace(long mark, String line) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
			if (("\n" + traceSince(mark)).contains("\n" + line + "\n"))
				return true;
		}
		return false;
	}
}

package com.prinenor.fortboyard;

import android.app.Activity;
import android.content.DialogInterface;

import com.prinenor.service.ShopManager;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import twitter4j.standin.TwitterStandIn;

/**
 * The program's start under Robolectric, as Android starts it (see README):
 * mvn test -Dtest=Start [-Dobb=expansion.zip] [-Dengine.trace=trace.txt] [-Dstore=SFR_SMS]
 *     [-Dyes=true] [-Dcalls="showBannerAds true; buyItem 1 1"]
 * The expansion file, when given, is put where the device keeps it; a store, when given, is set
 * as a build for that store sets it; then the manifest's LAUNCHER activity runs, and each activity
 * started and each dialog shown is printed; twitter4j is pointed at the Twitter stand-in, and a
 * page opened in the browser is fetched and followed. With yes, the user answers Yes to the last popup. Calls, when given, are then made on the game activity
 * as the engine makes them through JNI: a method name and its arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		String obb = System.getProperty("obb", "");
		if (!obb.isEmpty()) {
			File file = Host.obbFile();
			file.getParentFile().mkdirs();
			Files.copy(new File(obb).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		String store = System.getProperty("store", "");
		if (!store.isEmpty())
			ShopManager.store = ShopManager.Stores.valueOf(store);
		new TwitterStandIn().pointTwitter4j();
		long quiet = Long.getLong("quiet", 5000);
		List<Activity> started = Host.launch(quiet, System.out);
		if (Boolean.getBoolean("yes")) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			started.addAll(Host.follow(null, quiet, System.out));
		}
		Activity game = started.get(started.size() - 1);
		for (String call : System.getProperty("calls", "").split(";")) {
			if (!call.trim().isEmpty() && game instanceof FortBoyardActivity) {
				engineCalls(game, call.trim().split(" +"), System.out);
				Host.follow(null, quiet, System.out);
			}
		}
	}

	private static void engineCalls(Activity game, String[] words, PrintStream out) throws Exception {
		for (Class<?> type = game.getClass(); type != Activity.class; type = type.getSuperclass()) {
			for (Method method : type.getDeclaredMethods()) {
				Class<?>[] types = method.getParameterTypes();
				boolean list = types.length > 0 && types[types.length - 1] == String[].class;
				if (!method.getName().equals(words[0]) || (types.length != words.length - 1 && !list))
					continue;
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					if (types[i] == String[].class)
						args[i] = Arrays.copyOfRange(words, i + 1, words.length);
					else if (types[i] == int.class)
						args[i] = Integer.parseInt(words[i + 1]);
					else if (types[i] == boolean.class)
						args[i] = Boolean.parseBoolean(words[i + 1]);
					else if (types[i] == File.class)
						args[i] = new File(words[i + 1]);
					else
						args[i] = words[i + 1];
				}
				method.setAccessible(true);
				out.println("engine calls: " + String.join(" ", words) + " -> " + method.invoke(game, args));
				return;
			}
		}
		out.println("no such call: " + String.join(" ", words));
	}
}

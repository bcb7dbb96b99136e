/*
 * Drives the game activity's engine shell under Robolectric and checks, through the trace the
 * native engine writes, that lifecycle steps, renderer callbacks, input and sensor readings reach
 * it, the input mostly through the GL thread. Each test builds the activity with Host.game(),
 * takes a trace mark, acts on the activity or its views, and waits with Host.awaitTrace for an
 * exact run of lines written after the mark. The protected methods the engine calls are reached by
 * reflection through call, and holdGlThread blocks the GL thread so queued events can be shown not
 * to run early. Dialogs, display, sensors, input method and web screens are read back through
 * Robolectric shadows.
 */
package com.prinenor.fortboyard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.prinenor.engine.BulkyEngineActivity;
import com.prinenor.engine.BulkyEngineGLSurfaceView;
import com.prinenor.engine.BulkyEngineRenderer;
import com.prinenor.engine.BulkyEngineWebView;
import com.prinenor.service.BulkyChannelv2;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EngineShellJobsTest {
	/** Android hands adjustVolume to the stream in use (music here); Robolectric's session service drops it. */
	@Implements(AudioManager.class)
	public static class HostAudioManager extends ShadowAudioManager {
		@Implementation
		protected void adjustVolume(int direction, int flags) {
			// Direction and flags pass unchanged to adjustStreamVolume, so a volume key the game
			// turns into adjustVolume moves STREAM_MUSIC one step, 5 to 6 and back in the input
			// test.
			adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, flags);
		}
	}

	/** Calls a protected method of the engine shell, as the engine does through JNI. */
	private static Object call(Activity game, String name, Object... args) throws Exception {
		// Matches on name and parameter count only, not on types, so args must be boxed values the
		// parameters accept (true for a boolean, a String for a String); only methods declared on
		// BulkyEngineActivity itself are searched, and the first match found is invoked.
		for (Method method : BulkyEngineActivity.class.getDeclaredMethods())
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				// The methods are protected and this test is in another package, so without this
				// invoke throws IllegalAccessException.
				method.setAccessible(true);
				// Returns the method's result boxed, or null for a void method; an exception
				// thrown inside arrives wrapped in InvocationTargetException.
				return method.invoke(game, args);
			}
		// Reached when no declared method has that name with that many parameters.
		throw new NoSuchMethodException(name);
	}

	private static ViewGroup content(Activity activity) {
		// The first child of the content frame is the root view the activity set; in the game its
		// child 0 is the GL surface view.
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Holds the game's GL thread until the latch returned is counted down, so events queue up. */
	private static CountDownLatch holdGlThread(Activity game) {
		final CountDownLatch gate = new CountDownLatch(1);
		((BulkyEngineGLSurfaceView) content(game).getChildAt(0)).queueEvent(new Runnable() {
			public void run() {
				try {
					// If the test never counts down, the wait still ends after ten seconds, so the
					// GL thread is not blocked for good; an interrupt also just ends the wait.
					gate.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		});
		// Events queued on the GL thread from now on wait behind the blocking runnable until the
		// caller counts down.
		return gate;
	}

	@Test
	public void lifeCycleAndRendererReachTheEngine() throws Exception {
		// awaitTrace looks for the expected lines as one contiguous block anywhere after the mark,
		// so later checks below can reuse this mark as long as their block comes after it.
		long mark = Host.traceMark();
		ActivityController<FortBoyardActivity> game = Host.game();
		// A focus gained without a pause before it does not resume the engine.
		game.get().onWindowFocusChanged(true);
		game.pause();
		// The three lines must be contiguous, so neither setup's resume nor the early focus gain
		// was traced as onResume between onStart and onPause.
		assertTrue(Host.awaitTrace(mark, "onCreate\nonStart\nonPause"));
		mark = Host.traceMark();
		// After a pause, regaining focus is what resumes the engine.
		game.get().onWindowFocusChanged(true);
		assertTrue(Host.awaitTrace(mark, "onResume"));
		// The renderer's callbacks are called here on the test thread with null GL arguments; the
		// 800 by 480 size reaches the engine as given.
		BulkyEngineRenderer renderer = ((BulkyEngineGLSurfaceView) content(game.get()).getChildAt(0)).getRenderer();
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 800, 480);
		renderer.onDrawFrame(null);
		assertTrue(Host.awaitTrace(mark, "onSurfaceCreated\nonSurfaceChanged 800 480\nonDrawFrame"));
		// Stop, restart and destroy reach the engine in the order the controller runs them, with
		// onStart traced again after onRestart.
		game.stop();
		assertTrue(Host.awaitTrace(mark, "onStop"));
		game.restart();
		assertTrue(Host.awaitTrace(mark, "onRestart\nonStart"));
		game.destroy();
		assertTrue(Host.awaitTrace(mark, "onDestroy"));
	}

	@Test
	@Config(shadows = HostAudioManager.class)
	public void inputReachesTheEngineOnTheGlThread() throws Exception {
		FortBoyardActivity game = Host.game().get();
		BulkyEngineGLSurfaceView view = (BulkyEngineGLSurfaceView) content(game).getChildAt(0);
		// Holding the GL thread first lets the test prove that none of the four events below
		// reaches the engine on the test thread.
		CountDownLatch gate = holdGlThread(game);
		long mark = Host.traceMark();
		long now = SystemClock.uptimeMillis();
		// Touch at x 10, y 20 and a trackball move of one on x; the trace keeps only the callback
		// names, not coordinates.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
		view.dispatchTrackballEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, 0, 0));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		// An empty trace while the GL thread is held shows that touch, trackball and keys were all
		// queued rather than delivered directly.
		assertEquals("", Host.traceSince(mark));
		gate.countDown();
		// Once released they run in dispatch order; the key code in the trace is Android's own,
		// KEYCODE_A being 29.
		assertTrue(Host.awaitTrace(mark, "onTouchEvent\nonTrackballEvent\nonKeyDownEvent 29\nonKeyUpEvent 29"));

		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// A known starting volume of 5 lets each key be checked as a single step of the music
		// stream.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// No is tried first, since Yes finishes the activity and would leave nothing to ask again.
		for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			mark = Host.traceMark();
			// The back key opens the Exit? dialog and is itself passed on as onKeyDownEvent 4, the
			// value of KEYCODE_BACK.
			game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Exit?", shadowOf(exit).getMessage());
			exit.getButton(button).performClick();
			// The answer runs on the GL thread: a key queued after it tells when it has run.
			game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
			assertTrue(Host.awaitTrace(mark, "onKeyDownEvent 4\nonKeyUpEvent 29"));
			// Only Yes finishes the activity; No leaves it running.
			assertEquals(button == DialogInterface.BUTTON_POSITIVE, game.isFinishing());
		}
	}

	@Test
	public void sensorsRegisterWhileEnabledAndResumedAndTurnTheirAxes() throws Exception {
		// A portrait configuration at 90 degrees: the device is landscape-natural.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is added before the game is built, so the game can find it.
		sensors.addSensor(accelerometer);
		ActivityController<FortBoyardActivity> controller = Host.game();
		FortBoyardActivity game = controller.get();
		// Enabling alone registers nothing until a focus gain resumes the engine; the listener
		// needs both, and a pause removes it again.
		call(game, "enableSensorAccelerometer", true);
		assertFalse(sensors.hasListener(game, accelerometer));
		game.onWindowFocusChanged(true);
		assertTrue(sensors.hasListener(game, accelerometer));
		controller.pause();
		assertFalse(sensors.hasListener(game, accelerometer));
		game.onWindowFocusChanged(true);
		assertTrue(sensors.hasListener(game, accelerometer));

		// The framework reuses its event for the next reading, which may come before the GL thread
		// has run the first.
		CountDownLatch gate = holdGlThread(game);
		long mark = Host.traceMark();
		// At ROTATION_90 the listener turns the axes as x' = y, y' = -x, z unchanged, writing them
		// back into event.values: 1, 2, 3 becomes 2, -1, 3.
		SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[] { 1, 2, 3 }).build();
		sensors.sendSensorEventToListeners(event);
		assertEquals("[2.0, -1.0, 3.0]", Arrays.toString(event.values));
		// Overwriting the same array copies the framework's reuse; the second reading 4, 5, 6
		// becomes 5, -4, 6.
		System.arraycopy(new float[] { 4, 5, 6 }, 0, event.values, 0, 3);
		sensors.sendSensorEventToListeners(event);
		gate.countDown();
		// Both readings come out intact after the GL thread is released, so the queued work holds
		// each reading's own values rather than the shared array.
		assertTrue(Host.awaitTrace(mark, "onSensorAccelerometerEvent 2 -1 3\nonSensorAccelerometerEvent 5 -4 6"));
	}

	@Test
	public void softKeyboardShowsHidesAndComesBackOnResume() throws Exception {
		ActivityController<FortBoyardActivity> controller = Host.game();
		FortBoyardActivity game = controller.get();
		ShadowInputMethodManager input = shadowOf((InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE));
		call(game, "showKeyboard", true);
		// isKeyboardVisible gives the shell's own flag and the shadow the real soft input state;
		// the two must agree after each call.
		assertTrue((Boolean) call(game, "isKeyboardVisible") && input.isSoftInputVisible());
		call(game, "showKeyboard", false);
		assertFalse((Boolean) call(game, "isKeyboardVisible") || input.isSoftInputVisible());
		call(game, "showKeyboard", true);
		// A pause hides the soft input but keeps the request, so the next focus gain shows the
		// keyboard again.
		controller.pause();
		assertFalse(input.isSoftInputVisible());
		game.onWindowFocusChanged(true);
		assertTrue((Boolean) call(game, "isKeyboardVisible") && input.isSoftInputVisible());
	}

	@Test
	public void deviceQueriesReadTheDisplay() {
		FortBoyardActivity game = Host.game().get();
		// The default display gives 0; set to 800 by 480 at ROTATION_90 it gives 2, and width and
		// height are read as set, not swapped for the rotation.
		assertEquals(0, game.getScreenOrientation());
		ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
		display.setWidth(800);
		display.setHeight(480);
		display.setRotation(Surface.ROTATION_90);
		assertEquals(2, game.getScreenOrientation());
		assertEquals(800, game.getDeviceWidth());
		assertEquals(480, game.getDeviceHeight());
	}

	@Test
	public void systemPopUpShowsTheMessageWithOkOrAsTitleWithTheIcon() {
		FortBoyardActivity game = Host.game().get();
		// With false the text becomes the message and the positive button reads OK; with true it
		// becomes the title and no message is set.
		game.showSystemPopUp("Saved", false);
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Saved", shadowOf(popup).getMessage());
		assertEquals("OK", popup.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		game.showSystemPopUp("Level up", true);
		popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Level up", shadowOf(popup).getTitle());
		assertTrue(shadowOf(popup).getMessage() == null || shadowOf(popup).getMessage().length() == 0);
	}

	@Test
	public void filesInDirectoryListInternalThenExternal() throws Exception {
		FortBoyardActivity game = Host.game().get();
		File saves = new File(game.getFilesDir(), "saves");
		saves.mkdirs();
		new File(saves, "a").createNewFile();
		new File(saves, "b").createNewFile();
		// Entry names are joined with '|' in listing order, which is not fixed, so either order is
		// accepted.
		String list = (String) call(game, "getFilesInDirectory", "saves");
		assertTrue(list, list.equals("a|b") || list.equals("b|a"));
		// shots exists only under getExternalPath, so a name absent inside getFilesDir is looked
		// up on external storage.
		File shots = new File((String) call(game, "getExternalPath"), "shots");
		shots.mkdirs();
		new File(shots, "c").createNewFile();
		assertEquals("c", call(game, "getFilesInDirectory", "shots"));
		// A plain file, not a directory, lists as an empty string rather than failing.
		assertEquals("", call(game, "getFilesInDirectory", "saves/a"));
	}

	@Test
	public void webScreens() throws Exception {
		FortBoyardActivity game = Host.game().get();
		// The channel URL travels in the started intent; the loop builds BulkyChannelv2 twice from
		// that intent to cover both ways the screen closes.
		call(game, "showBulkyChannel", "http://cdn.example/channel");
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(BulkyChannelv2.class.getName(), intent.getComponent().getClassName());
		for (String url : new String[] { "http://cdn.example/channel/device-appli-home.html", null }) {
			BulkyChannelv2 channel = Robolectric.buildActivity(BulkyChannelv2.class, intent).setup().get();
			WebView web = (WebView) content(channel).getChildAt(0);
			// The page loads the base URL as given, and links under it stay in the web view
			// because shouldOverrideUrlLoading returns false.
			assertEquals("http://cdn.example/channel", shadowOf(web).getLastLoadedUrl());
			assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://cdn.example/channel/a.html"));
			assertFalse(channel.isFinishing());
			// Going to device-appli-home.html is taken over by the activity and finishes it.
			if (url != null)
				assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
			else {
				// A load error, here -2 with description no host, is shown as a toast prefixed
				// with Error : and also finishes the screen.
				shadowOf(web).getWebViewClient().onReceivedError(web, -2, "no host", "http://cdn.example/channel");
				assertEquals("Error : no host", ShadowToast.getTextOfLatestToast());
			}
			assertTrue(channel.isFinishing());
		}
		// An intent with no url extra, or with url set to null, finishes the screen at once.
		for (Intent none : new Intent[] { new Intent(game, BulkyChannelv2.class), new Intent(game, BulkyChannelv2.class).putExtra("url", (String) null) })
			assertTrue(Robolectric.buildActivity(BulkyChannelv2.class, none).setup().get().isFinishing());

		BulkyEngineWebView page = new BulkyEngineWebView(game);
		// Child 0 is the progress bar and gear the first child of child 1; both show while
		// loading, at 40, and are GONE at 100.
		View bar = page.getChildAt(0), gear = ((ViewGroup) page.getChildAt(1)).getChildAt(0);
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 40);
		assertTrue(bar.getVisibility() == View.VISIBLE && gear.getVisibility() == View.VISIBLE);
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
		assertTrue(bar.getVisibility() == View.GONE && gear.getVisibility() == View.GONE);
	}
}

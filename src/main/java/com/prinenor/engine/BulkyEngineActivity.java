/*
 * Hosts a native game engine: onCreate builds a GL surface view inside a RelativeLayout with a
 * hidden banner ad layout, then sets up the soft keyboard, sensors, store and third-party
 * services, and finally calls BulkyEngineJNI.onCreate. Key and sensor input is not processed here
 * but queued to m_view, and each lifecycle step is forwarded to BulkyEngineJNI, mostly while
 * holding the renderer's mutexRenderer. Purchases go through m_store or, depending on
 * ShopManager.store, through SFRHelper or NexwayHelper, and results flow back to BulkyEngineJNI.
 * Much state is static (m_store, expansionFile, facebookConnector, mHelper, m_twitter), and
 * several methods rely on onCreate and onStart having run first.
 */
package com.prinenor.engine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.at.ATParams;
import com.at.ATTag;
import com.prinenor.service.BulkyChannelv2;
import com.prinenor.service.GooglePlayShopManager;
import com.prinenor.service.IInAppBuyable;
import com.prinenor.service.IInAppCallback;
import com.prinenor.service.IInAppShop;
import com.prinenor.service.NexwayHelper;
import com.prinenor.service.SFRHelper;
import com.prinenor.service.ShopManager;
import com.prinenor.service.twitter.TwitterManager;
import com.chartboost.sdk.ChartBoost;
import com.facebook.android.FacebookConnector;
import com.facebook.android.SessionEvents;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.GameHelper;
import com.playhaven.android.PlayHaven;
import com.playhaven.android.PlayHavenException;
import com.playhaven.android.req.OpenRequest;
import com.playhaven.android.view.FullScreen;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingActivity;
import net.robotmedia.billing.model.Transaction;

public class BulkyEngineActivity  extends AbstractBillingActivity implements SensorEventListener, AdWhirlLayout.AdWhirlInterface, IInAppCallback, IInAppBuyable {

	/**
	 * Assigned in onCreate; most users null-check it, but onDestroy relies on onCreate having set
	 * it.
	 */
	public static IInAppShop m_store;
	
	/**
	 * onActivityResult matches this code, together with RESULT_OK, to route a purchase result to
	 * m_store.processPurchaseResult.
	 */
	public static final int REQUEST_BUY_ITEM =  1001;
	private static final int REQUEST_LOAD_FILE = 551;
	protected Configuration m_config;
	protected BulkyEngineGLSurfaceView m_view;
	protected RelativeLayout m_mainLayout;
	/**
	 * Set by onPause and cleared in onWindowFocusChanged, so the view and the native side are
	 * resumed only once per pause and not on every focus gain.
	 */
	protected boolean m_isPausedBefore;
	protected BulkyEngineSoftKeyboard m_softkeyb;
	protected BulkyEngineSensor m_sensorAccelerometer, m_sensorMagneticField;
	protected InputMethodManager m_inputMethodManager;
	protected AdWhirlLayout adWhirlLayout;
	public static boolean isChannelRunning=false;
	/**
	 * Must be assigned before openFdInAPKExpansion or openInAPKExpansion is called; both read it
	 * without a null check.
	 */
	public static ZipResourceFile expansionFile;

	/**
	 * Flurry flag checked in onStart, onStop and logFlurryEvent; the Chartboost flag below is
	 * checked only in onCreate.
	 */
	public static boolean bIsFlurryEnabled=true;
	public static boolean bIsChartboostEnabled=false;
	
	/**
	 * These three values are passed to ATTag.init on every onStart.
	 */
	private static String SUBDOMAIN = "YOUR_AT_SUBDOMAIN";
	private static String SITEID = "YOUR_AT_SITE_ID";
	private static String SUBSITE = "3";
	public static ATTag attag = null;
	
	public static boolean attagInit = false;

	
	/**
	 * Copied from getPackageName in onCreate so code without an activity instance can read it.
	 */
	public static String packageName;
	
	// File operations
    protected String getExternalPath() {
    	// Builds <external storage>/Android/data/<package>/files and creates it when missing; the
    	// result of mkdirs is ignored, so the path is returned even if creation failed.
    	File ExternalStorageDirectory = Environment.getExternalStorageDirectory();
    	File Android = new File(ExternalStorageDirectory, "Android");
        File Data = new File(Android, "data");
        File Game = new File(Data, getPackageName());
        File Files = new File(Game, "files");
        
        if(!Files.exists())
            Files.mkdirs();

        return Files.getAbsolutePath();
    }

    /**
     * Looks under the internal files directory first and falls back to the external path only when
     * the internal one does not exist; entry names are joined with '|', so children a.png and
     * b.png give "a.png|b.png".
     */
    protected String getFilesInDirectory(String szPathDirectory)
    {
        String szDirList = "";
    	try {
	        File directory = new File(getFilesDir(), szPathDirectory);
	        if(!directory.exists())
	        {
	        	String pathExternal = getExternalPath();
	        	directory = new File(pathExternal+"/"+szPathDirectory);
	        }
	        // A missing directory, a plain file, or an empty directory all end with an empty
	        // string.
	        if (directory.isDirectory()) {
	                // If list returns null, reading children.length throws, and the catch below
	                // turns that into an empty string.
	                String[] children = directory.list();
	                for (int i = 0; i < children.length; i++) {
	                	String szFile = children[i];
	                	// The first name is stored as-is and each later one is prefixed with '|',
	                	// so the result has no leading or trailing separator.
	                	if(szDirList.equalsIgnoreCase(""))
	                		szDirList = szFile;
	                	else
	                		szDirList = szDirList+"|"+szFile;
	                }
	                return szDirList;
	        }
    	} catch(Exception e)
    	{
    		e.printStackTrace();
    		return "";
    	}
		return "";
    }

    protected boolean isExternalStorageAvailable()
    {
		// Only MEDIA_MOUNTED counts; a read-only mount gives false.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
    }
    
	// Media (music/sound) operations
    protected AssetFileDescriptor openFdInAPKExpansion(String ressourceName)
    {        
    	// Any exception, including a null expansionFile, is logged and becomes a null return, so
    	// callers must check for null.
    	AssetFileDescriptor file = null;
		try {
			file = expansionFile.getAssetFileDescriptor(ressourceName);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("openFdInAPKExpansion", "Failed");
		}
		return file;
    }
    
    protected InputStream openInAPKExpansion(String ressourceName)
    {
    	// Only IOException is caught here, so any other exception reaches the caller; on
    	// IOException the method returns null.
    	InputStream file = null;
		try {
			file = expansionFile.getInputStream(ressourceName);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("openInAPKExpansion", "Failed");
		}
    	return file;
    }
    
	// Virtual keyboard operations
    public BulkyEngineSoftKeyboard getSoftKeyboard()
    {
    	return m_softkeyb;
    }

    protected boolean isKeyboardVisible()
    {
    	// m_softkeyb is created in onCreate, so this and showKeyboard must not run before it.
    	return m_softkeyb.isVisible();
    }

    protected void showKeyboard(boolean _show)
    {
    	if (BulkyEngineLog.DEBUGGABLE) { Log.i("BulkyEngine", "*** BulkyEngineActivity.showKeyboard("+_show+") ***"); }
    	if (_show)
    	{
        	m_softkeyb.show();
        }
        else
        {
        	m_softkeyb.hide();
        }
    }
    
    protected void enableSensorAccelerometer(boolean _enabled)
    {
    	// The null checks cover a sensor that BulkyEngineSensor.getSensor returned as null in
    	// onCreate.
    	if(m_sensorAccelerometer!=null) m_sensorAccelerometer.enable(_enabled);
    }
    
    protected void enableSensorMagneticField(boolean _enabled)
    {
    	if(m_sensorMagneticField!=null) m_sensorMagneticField.enable(_enabled);
    }
    
	// Dialog operations
	protected void showSystemPopUp(String _message,final boolean _bPause)
	{
		// Uses the default "OK" button text and shows the message in the body with no icon.
		showSystemPopUp(_message, _bPause, null, null);
	}
	
	/**
	 * The dialog cannot be cancelled and its button only closes it; building and showing happen in
	 * a runnable on the UI thread, so this can be called from other threads.
	 */
	protected void showSystemPopUp(String _message,final boolean _bPause, final String szBtnText, final Drawable drawable)
	{
		// Carries the builder into the runnable through a field, since the local adb is not
		// declared final and so cannot be captured directly.
		abstract class AlertBuilderRunnable implements Runnable {
			protected AlertBuilderRunnable(AlertDialog.Builder adb)
			{
				this.adb = adb;
			}

			public AlertDialog.Builder adb;
		}
		
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setPositiveButton(szBtnText == null ? "OK" : szBtnText, new AlertDialog.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        })
        .setOnKeyListener(new DialogInterface.OnKeyListener() {
        	@Override
        	public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
	        	// Consumes the search key so it cannot act on the open dialog; every other key
	        	// gets default handling.
	        	if(keyCode == KeyEvent.KEYCODE_SEARCH)
	        		return true;
	        	return false;
        	}
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
			}
		})
        .setCancelable(false);
		
		// With an icon, the message text becomes the title rather than the body.
		if (drawable != null) {
			adb.setTitle(_message).setIcon(drawable);
		} else {
			adb.setMessage(_message);
		}
			
		AlertBuilderRunnable abr = new AlertBuilderRunnable(adb)
		{
			@Override
	         public void run()
			{
				this.adb.show();
			}
		};
		
		// Runs on the UI thread no matter which thread called the method.
		this.runOnUiThread(abr);
	}
    
    // Sensor management
    public int getScreenOrientation()
    {
    	// Adds 1 to the display rotation (0 to 3) on devices whose natural orientation is
    	// landscape, then masks with 3 to stay in 0 to 3; for example, on such a device
    	// ROTATION_270 gives (3 + 1) & 3 = 0 and ROTATION_0 gives 1.
    	return (((getWindowManager().getDefaultDisplay().getOrientation() + (hasNaturalPortraitOrientation() ? 0: 1)) & 0x3));
    }
    
    /**
     * Infers the natural orientation from the current rotation and configuration: at 0 or 180
     * degrees the natural orientation matches the current one, and at 90 or 270 degrees it is the
     * opposite, so portrait-natural holds when a landscape configuration is seen while rotated.
     */
    protected boolean hasNaturalPortraitOrientation()
    {
    	boolean naturalOrientationPortrait = false;
		Configuration config = getResources().getConfiguration();
		final int rotation = getWindowManager().getDefaultDisplay().getOrientation();

		switch (rotation)
		{
		case Surface.ROTATION_0:
		case Surface.ROTATION_180:
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				naturalOrientationPortrait = true;
			}
			else {
				naturalOrientationPortrait = false;
			}
			break;
		case Surface.ROTATION_90:
		case Surface.ROTATION_270:
		// Any unexpected rotation value is treated like a quarter turn.
		default:
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				naturalOrientationPortrait = true;
			}
			else {
				naturalOrientationPortrait = false;
			}
			break;
		}
		
		return naturalOrientationPortrait;
    }
    
    @Override
    public void onSensorChanged(SensorEvent event) {
    	float x = 0.0f;
    	float y = 0.0f;
    	
    	// On landscape-natural devices the first two axes are rotated in place, (x, y) becoming
    	// (y, -x); for example, values (1, 2) become (2, -1), so the engine receives
    	// portrait-natural axes. This check queries the display and configuration on every event.
    	if(!hasNaturalPortraitOrientation())
    	{
	    	x = event.values[0];
	    	y = event.values[1];
	    	event.values[0] = y;
	    	event.values[1] = -x;
    	}
    	            
		// Only these four sensor types are queued to the view; events of any other type are
		// dropped.
		switch (event.sensor.getType())
		{
	        case Sensor.TYPE_ACCELEROMETER:
	        	m_view.queueSensorAccelerometerEvent(event);
	        	break;
	        case Sensor.TYPE_MAGNETIC_FIELD:
	        	m_view.queueSensorMagneticFieldEvent(event);
	        	break;
	        case Sensor.TYPE_ORIENTATION:
	        	m_view.queueSensorOrientationEvent(event);
	        	break;
	        case Sensor.TYPE_GYROSCOPE:
	        	m_view.queueSensorGyroscopeEvent(event);
	        	break;
		}
    }
	
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    
	// Phone infos
    public int getDeviceHeight(){Display display = getWindowManager().getDefaultDisplay();   
    Point size = new Point();
    display.getSize(size);

    return size.y; }
    
    public int getDeviceWidth(){Display display = getWindowManager().getDefaultDisplay();   
    Point size = new Point();
    display.getSize(size);

    return size.x; }
    
	// Activity life-cycle
  
    static
    {
    	// Runs once when the class is loaded, before any instance exists; openal is loaded before
    	// sndfile, and a failed load throws UnsatisfiedLinkError, which stops the class from
    	// initializing.
    	if (BulkyEngineLog.DEBUGGABLE) { Log.i("BulkyEngine", "*** Load native lib: libopenal.so [LGPL] ***"); }
    	System.loadLibrary("openal");
    	if (BulkyEngineLog.DEBUGGABLE) { Log.i("BulkyEngine", "*** Load native lib: libsndfile.so [LGPL] ***"); }
    	System.loadLibrary("sndfile");
    }
    
    /* Overrides AbstractBillingActivity */
	@Override
	public byte[] getObfuscationSalt() {
		// A new 20-byte array is returned on each call.
		byte[] salt = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		return salt;
	}
	
	/**
	 * The result for this request code gets no branch of its own in onActivityResult; only the
	 * Games helper sees it.
	 */
	private static final int REQUEST_ACHIEVEMENTS =  1003;
	private static final int REQUEST_RESOLVE_ERROR =  1001;
    /**
     * Gates the creation of mHelper in onStart and every later use of it, so turning this on after
     * onStart leaves mHelper unset until the next onStart.
     */
    public static boolean bIsGPGSEnabled = true;
	
	/**
	 * Stays null until the runnable posted by initFacebook has run on the UI thread; each user
	 * checks it first.
	 */
	private static FacebookConnector facebookConnector;
	
	// Google Play Games helper
	private static GameHelper mHelper;
    private static GameHelper.GameHelperListener listener;
	/**
	 * Read from resources in onCreate and used by sendATTag to pick the level-2 value.
	 */
	private static boolean isTablet = false;
	    
	   /**
	    * The order matters: the debug flag is set first so later logging follows it,
	    * BulkyEngineJNI gets the activity before anything else, and the window flags and feature
	    * request come before content is set, since the platform requires requestWindowFeature
	    * before the content view is added. The native engine is told last, once views, sensors,
	    * store and services exist.
	    */
	   @Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Enable log system
		BulkyEngineLog.DEBUGGABLE = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		if (BulkyEngineLog.DEBUGGABLE) { Log.i("BulkyEngine", "*** BulkyEngineActivity.onCreate("+((savedInstanceState != null) ? savedInstanceState.toString() : "null")+") ***"); }
		
		// Pass reference to activity to JNI
		BulkyEngineJNI.activity = this;

		// Full screen, do not lock screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Disable title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Init
		super.onCreate(savedInstanceState);
		packageName = getPackageName();
		

		m_view = new BulkyEngineGLSurfaceView(this);

		// The GL view is added first, so the ad layout added later is drawn over it.
		m_mainLayout= new RelativeLayout(getApplicationContext());
		m_mainLayout.addView(m_view);
		setContentView(m_mainLayout);

		// 1000 * 60 * 5 = 300000 ms, a five-minute expiry for the ad configuration.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		  AdWhirlTargeting.setAge(23);
		  AdWhirlTargeting.setGender(AdWhirlTargeting.Gender.MALE);
		  AdWhirlTargeting.setKeywords("online games gaming");
        AdWhirlTargeting.setPostalCode("94123");
        AdWhirlTargeting.setTestMode(false);
		adWhirlLayout = new AdWhirlLayout(this, "YOUR_ADWHIRL_SDK_KEY");
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
		// Convert the dimensions to device pixels
		final float scale = getResources().getDisplayMetrics().density;
		// The 320 x 52 dp banner limit is converted to pixels; at density 1.5 it becomes 480 x 78
		// pixels, and the cast truncates any fraction.
		int width = (int) (320 * scale);
		int height = (int) (52 * scale);
		adWhirlLayout.setAdWhirlInterface(this);
		adWhirlLayout.setMaxWidth(width);
		adWhirlLayout.setMaxHeight(height);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); 
		m_mainLayout.addView(adWhirlLayout, adWhirlLayoutParams);
		// Starts hidden; showBannerAds switches it between VISIBLE and GONE.
		adWhirlLayout.setVisibility(View.GONE);

	       		
		// Needs m_view, so it must come after the view is created.
		m_softkeyb = new BulkyEngineSoftKeyboard(this,m_view);
		// The activity itself is the listener, so readings arrive in onSensorChanged at the
		// SENSOR_DELAY_GAME rate.
		m_sensorAccelerometer = BulkyEngineSensor.getSensor(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME, this);
		m_sensorMagneticField = BulkyEngineSensor.getSensor(Sensor.TYPE_MAGNETIC_FIELD, SensorManager.SENSOR_DELAY_GAME, this);
		
	        // onCreate assigns a GooglePlayShopManager; when ShopManager.store is still null,
	        // valueOf derives the store from its name, and a name that matches no constant throws
	        // IllegalArgumentException.
	        m_store = new GooglePlayShopManager();
		    m_store.onCreate(this);
		    // A build for another store sets ShopManager.store before the activity is created.
		    if (ShopManager.store == null)
		    	ShopManager.store = ShopManager.Stores.valueOf(m_store.getStoreName());
		    // Only the SFR_SMS and NEXWAY stores need a helper to be initialized here.
		    switch (ShopManager.store) {
		    	case SFR_SMS:
		    		SFRHelper.getInstance().init(this);
		    		break;
		    	case NEXWAY:
		    		NexwayHelper.getInstance().init(this);
		    		break;
		    	default:
		    		break;
		    }
	      
        // When enabled, the interstitial is requested right after the app id and signature are
        // installed.
        if (bIsChartboostEnabled) {
	        ChartBoost chartboostInstance=ChartBoost.getSharedChartBoost(this);
	        chartboostInstance.setAppId("YOUR_CHARTBOOST_APP_ID");
	        chartboostInstance.setAppSignature("YOUR_CHARTBOOST_APP_SIGNATURE");
	        chartboostInstance.install();
			chartboostInstance.showInterstitial();
        }
		// A configuration or request failure is only logged, and onCreate continues.
		try {
			PlayHaven.configure(this, "YOUR_PLAYHAVEN_TOKEN", "YOUR_PLAYHAVEN_SECRET");
			OpenRequest request = new OpenRequest();
			request.send(this);
		} catch (PlayHavenException e) {
			Log.e("BulkyLog",e.getMessage());
			e.printStackTrace();
		}

		isTablet = getResources().getBoolean(R.bool.isTablet);
		
		if (isTablet) {
			Log.w("PlayHaven", "Device is a tablet");
		} else {
			Log.w("PlayHaven", "Device is a phone");
		}
		
		// Pass control to JNI
		BulkyEngineJNI.onCreate();
	}

	@Override
	public void onCurrencyRedeemed(final int _result)
	{
		// Passes the result code straight to the native side.
		BulkyEngineJNI.onCurrencyRedeemed(_result);
	}
	
	/**
	 * A cancelled purchase is not reported to the native side.
	 */
	@Override 
	public void onInAppItemCanceled(int id)
	{
	}
	
	@Override
	public void onInAppItemInfoRetrieved(final Object[] _result) {
		BulkyEngineJNI.onInAppItemInfoRetrieved(_result);
	}
	
	@Override
	public void onInAppItemPurchased(final int _id) {
		BulkyEngineJNI.onItemBought(_id);
	}
	
    
	@Override
	public boolean onKeyDown(final int _keyCode, final KeyEvent _keyEvent)
	{	
		// Every key goes to both the soft keyboard and the GL view; returning true without calling
		// super skips the default handling, so Back does not finish the activity by default.
		m_softkeyb.onKeyEvent(_keyCode, _keyEvent);
		m_view.queueKeyDownEvent(_keyCode, _keyEvent);
		return true;
	}

	@Override
	public boolean onKeyUp(final int _keyCode, final KeyEvent _keyEvent)
	{
		m_softkeyb.onKeyEvent(_keyCode, _keyEvent);
		m_view.queueKeyUpEvent(_keyCode, _keyEvent);
		return true;
	}
    
	@Override
	public void adWhirlGeneric() {
		
	}
	
	@Override
	public void onLowMemory()
	{
		if (BulkyEngineLog.DEBUGGABLE) { Log.i("BulkyEngine", "*** BulkyEngineActivity.onLowMemory() ***"); }
		// Only logs; the native side is not told about low memory.
		super.onLowMemory();
	}
    
	@Override
	protected void onRestart()
	{
		if (BulkyEngineLog.DEBUGGABLE) { Log.i("BulkyEngine", "*** BulkyEngineActivity.onRestart() ***"); }

		// Pass control to JNI
		synchronized (m_view.getRenderer().mutexRenderer) {
			// Holding mutexRenderer, the same lock taken around the other native lifecycle calls,
			// keeps these calls from running at the same time as other code that locks it.
			BulkyEngineJNI.onRestart();
		}
		super.onRestart();
	}
	
	@Override
	protected void onResume()
	{
		// The GL view and the native resume are not handled here but in onWindowFocusChanged, once
		// the window has focus again.
		if (BulkyEngineLog.DEBUGGABLE) { Log.i("BulkyEngine", "*** BulkyEngineActivity.onResume() ***"); }
		
		// Init
		super.onResume();
		
		if (m_twitter != null)
		{
			final BulkyEngineActivity activity = this;
			// Runs m_twitter.onResume on a new thread, off the UI thread.
			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					m_twitter.onResume(activity);
				}
			});
			
			thread.start();
		}
		
		if ( facebookConnector != null) {
			Log.i("Facebook", "Logged into Facebook : " + facebookConnector.getFacebook().isSessionValid());
		
			// Asks Facebook to refresh the access token when needed on each resume, with no
			// listener for the outcome.
			facebookConnector.getFacebook().extendAccessTokenIfNeeded(this, null);
		}
		
		// A new PlayHaven open request is sent on every resume, in addition to the one sent in
		// onCreate.
		OpenRequest request = new OpenRequest();
		request.send(BulkyEngineActivity.this);
		
		if (m_store != null) {
			m_store.onResume(this);
		}
		
		// The SFR helper needs resume events only when it is the active store.
		if (ShopManager.store == ShopManager.Stores.SFR_SMS)
			SFRHelper.getInstance().onResume(this);
	}
	
	@Override
	protected void onStart()
	{
		if (BulkyEngineLog.DEBUGGABLE) { Log.i("BulkyEngine", "*** BulkyEngineActivity.onStart() ***"); }

		// Pass control to JNI
		synchronized (m_view.getRenderer().mutexRenderer) {
			// The native side is told before super.onStart runs.
			BulkyEngineJNI.onStart();
		}
		
		// Init
		super.onStart();
		
		if (m_store != null) {
			m_store.onStart(this);
		}

		// A new GameHelper and listener replace the previous ones on every start; onStop,
		// onActivityResult and the achievement and leaderboard methods use this instance.
		if (bIsGPGSEnabled) {
		// Create the helper, passing it our activity context and
	    // indicating which level of APIs we are going to access
    	mHelper = new GameHelper(this, GameHelper.CLIENT_GAMES);
    
	    // Listener to receive callbacks from GameHelper.
	     listener = new GameHelper.GameHelperListener() {
	        public void onSignInFailed(){Log.w("BulkyLog", "GPGS Signing Failed");}
	        public void onSignInSucceeded() { Log.w("BulkyLog", "GPGS Signing success"); }
	    };	

	    mHelper.setup(listener);
	    mHelper.onStart(this);
		}
		
		// Each Flurry session opened here is closed by onEndSession in onStop.
		if (bIsFlurryEnabled) {
		        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		}
		
		//AT Tag
        attag = ATTag.init(this,SUBDOMAIN,SITEID,SUBSITE);
	}
	
	@Override
	protected void onDestroy()
	{
		if (BulkyEngineLog.DEBUGGABLE) { Log.i("BulkyEngine", "*** BulkyEngineActivity.onDestroy() ***"); }
		
		// Pass control to JNI
		synchronized (m_view.getRenderer().mutexRenderer) {
			// The native side shuts down before super.onDestroy and before the store and Nexway
			// helper are released.
			BulkyEngineJNI.onDestroy();
		}
		
		// Release
		super.onDestroy();
		// m_store is set in onCreate, so it is not checked for null here.
		m_store.onDestroy(this);
		if (ShopManager.store == ShopManager.Stores.NEXWAY)
			NexwayHelper.getInstance().onDestroy();
	}
    
	@Override
	protected void onPause()
	{
		if (BulkyEngineLog.DEBUGGABLE) { Log.i("BulkyEngine", "*** BulkyEngineActivity.onPause() ***"); }
		
		// Pause sensors
		if(m_sensorAccelerometer!=null) m_sensorAccelerometer.onPause();
		if(m_sensorMagneticField!=null) m_sensorMagneticField.onPause();
		
		// Pause view
		m_view.onPause();
		m_softkeyb.onPause();
		
		// Pass control to JNI
		synchronized (m_view.getRenderer().mutexRenderer)
		{
			BulkyEngineJNI.onPause();
		}
		
		m_isPausedBefore = true;
		
		super.onPause();
		
		if (m_store != null) {
			m_store.onPause(this);
		}
	}
	
	@Override
	protected void onStop()
	{
		if (BulkyEngineLog.DEBUGGABLE) { Log.i("BulkyEngine", "*** BulkyEngineActivity.onStop() ***"); }
		
		// Pass control to JNI
		synchronized (m_view.getRenderer().mutexRenderer)
		{
			// The native side is stopped while holding the renderer lock, before super.onStop.
			BulkyEngineJNI.onStop();
		}
		
		// Release
		super.onStop();
		
		 // mHelper exists only if the same flag was on at onStart.
		 if (bIsGPGSEnabled) {
		mHelper.onStop();
		 }
		if (bIsFlurryEnabled) {
		// stop tracking session
		FlurryAgent.onEndSession(this);
		}
	}
	
    /**
     * Sensors resume on every focus gain, but the view, keyboard and native side resume only after
     * an onPause; for example, when a dialog closes without a pause, m_isPausedBefore is false and
     * only the sensors resume.
     */
    @Override
	public synchronized void onWindowFocusChanged(boolean focused)
    {
        super.onWindowFocusChanged(focused);
        
    	if(focused)
    	{
        	// Resume sensors
			if(m_sensorAccelerometer!=null) m_sensorAccelerometer.onResume();
			if(m_sensorMagneticField!=null) m_sensorMagneticField.onResume();
			
	        if (m_isPausedBefore)
	        {
	        	// Resume view
	        	if (BulkyEngineLog.DEBUGGABLE) { Log.i("BulkyEngine", "*** BulkyEngineActivity.onWindowFocusChanged(true) ***"); }
	        	m_view.onResume();
	        	m_softkeyb.onResume();
				
				// Pass control to JNI
				synchronized (m_view.getRenderer().mutexRenderer) {
					BulkyEngineJNI.onResume();
				}
				
				m_isPausedBefore = false;
			}
		}
    }
    
	protected void showBulkyChannel(String _szUrl)
	{
		// The URL reaches BulkyChannelv2 through the "url" extra.
		Intent i = new Intent(this,BulkyChannelv2.class);
		i.putExtra("url", _szUrl);
		this.startActivity(i);
	}

	//===========================FACEBOOK===
	private static final String FACEBOOK_TAG = "Facebook";
	/**
	 * The only permission requested when the connector is created in initFacebook.
	 */
	private static final String FACEBOOK_PERMISSION = "publish_stream";
	/**
	 * Created while the activity is being constructed, so it is bound to that thread's looper and
	 * posts run there.
	 */
	private final Handler mFacebookHandler = new Handler();
	        /**
	         * Runnable posted once a Facebook post is done.
	         */
	final Runnable mUpdateFacebookNotification = new Runnable() {
	                public void run() {
	                }
	        };
	        
	        /**
	         * The connector is built later, on the UI thread, so a post made right after this call
	         * can still find facebookConnector null and do nothing.
	         */
	        public void initFacebook(final String appID)
	    	{
	        	final BulkyEngineActivity act = this;
	    		runOnUiThread(new Runnable()
	    		{
	    			@Override
	    			public void run()
	    			{
	    				facebookConnector = new FacebookConnector( appID, act, getApplicationContext(),new String[] {FACEBOOK_PERMISSION});
	    			}
	    		});
	    	
	    	}
	        
	  public void clearCredentials(){
			// Logout errors are printed and otherwise ignored; without a connector nothing
			// happens.
			if ( facebookConnector != null) {
				try {
					facebookConnector.getFacebook().logout(getApplicationContext());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	  	} 

        /**
         * Posts a message to the user's wall, logging in first if the
         * session is not valid.
         */
        public void postMessage(final String name, final String description,final String picture,final String link,final String caption) {
                
                // Without a connector nothing is posted. With a valid session the post starts at
                // once; otherwise an auth listener is registered first, and login then runs on the
                // UI thread, so the post follows only a successful login.
                if (facebookConnector != null) {
                		if (facebookConnector.getFacebook().isSessionValid()){
                				postMessageInThread(name, description, picture,link,caption);
                		} else {
            				SessionEvents.addAuthListener(new SessionEvents.AuthListener() {
            					 public void onAuthFail(String error) {
            						 Log.e("Facebook", error);
            					 }

            					 public void onAuthSucceed() {
            						 postMessageInThread(name, description, picture,link,caption);
            					 }
            				});
            				
            				runOnUiThread(new Runnable()
               				{
               					@Override
               					public void run() {
                    				facebookConnector.login();                  				
               					}
               				});
            			}
                }
        }
        
        /**
         * Does the work to post the actual data to Facebook.
         */
        protected void postMessageInThread(final String name, final String description,final String picture,final String link,final String caption) {
                
                // Looper.loop is never called, so this thread ends right after it queues the
                // runnable; the wall post itself runs on the UI thread, and
                // mUpdateFacebookNotification is posted only if it does not throw.
                Thread t = new Thread() {
                        public void run() {
                                Looper.prepare(); //For Preparing Message Pool for the child Thread
                                
                                runOnUiThread(new Runnable()
                				{
                					@Override
                					public void run() 
                					{
					                         try {
					                                 // post on user's wall.
					                                 facebookConnector.postMessageOnWall("", "", name ,caption,picture,link, description,"","","");
					                                 mFacebookHandler.post(mUpdateFacebookNotification);
					                         } catch (Exception ex) {
					                                 Log.e(FACEBOOK_TAG, "Error sending msg", ex);
					                         }
                					}
                				});
                               
                        }
                };
                t.start();
        }
        
        public void postPicture(final File file, final String caption)
        {
        	// Same flow as postMessage, except that login runs on the calling thread instead of
        	// being posted to the UI thread.
        	if(facebookConnector != null)
        	{
        		if (facebookConnector.getFacebook().isSessionValid())
        		{
        			postPictureInThread(file, caption);
        		}
        		else
        		{  
    				SessionEvents.addAuthListener(new SessionEvents.AuthListener() {
    					 public void onAuthFail(String error) {
    					 }

    					 public void onAuthSucceed() {
    						 postPictureInThread(file, caption);
    					 }

    				});
    				facebookConnector.login();
        		}
        	}
        }
        
        protected void postPictureInThread(final File file, final String caption)
        {
        	// The upload runs on this new thread; any exception is logged, and success posts
        	// mUpdateFacebookNotification to mFacebookHandler.
        	Thread t = new Thread() {
                public void run() {
                         try {
                        	 	facebookConnector.postPictureOnWall(file, caption); 
                                 mFacebookHandler.post(mUpdateFacebookNotification);
                         } catch (Exception ex) {
                                 Log.e(FACEBOOK_TAG, "Error sending picture", ex);
                         }
                }
        	};
        	t.start();
        }
        
      //=========================================Twitter
  		protected static TwitterManager m_twitter;

  		/**
  		 * Creates the TwitterManager if needed and checks for a saved login.
  		 */
  		public void initTwitter(String _szKey, String _szSecret, String _szUrl)
  		{
  			// The manager is created once, so later calls with other keys keep the first one but
  			// still check again for a saved login.
  			if (m_twitter == null)
  				m_twitter = new TwitterManager(_szKey, _szSecret, _szUrl);

  			// Attempt to retrieve saved credentials
  			m_twitter.checkForSavedLogin(this);
  		}

  		/**
  		 * Posts the supplied message through the TwitterManager.
  		 */
  		public void postTweet(String _szMessage)
  		{
  			// If there's a TwitterManager instance to work with
  			if (m_twitter != null)
  				m_twitter.postTweet(_szMessage, this);
  		}
    
    /**
     * Launches a full-screen PlayHaven activity for the given content id.
     */
    public void showPlayhavenAd(String contentId) {
    	   	
    	Log.w("PlayHaven","request content : " + contentId);
    	Intent requestIntent = FullScreen.createIntent(BulkyEngineActivity.this, contentId);
        startActivity(requestIntent);
    }
    
    public void showBannerAds(boolean show) {
    	
    	if (adWhirlLayout.getVisibility() == View.VISIBLE) {
    		 
    		
    	}
    	
   	 // Visibility changes are posted to the UI thread, and each does nothing if the layout is
   	 // already in the requested state.
   	 if (adWhirlLayout != null) {
       	 if (show) {
       		 runOnUiThread(new Runnable() {
              	@Override
              	public void run() {
          			if (adWhirlLayout.getVisibility() != View.VISIBLE)
          				adWhirlLayout.setVisibility(View.VISIBLE);
              	}
       		 });

          }
          else
          {
         	 runOnUiThread(new Runnable() {
                   	@Override
                   	public void run() {
         	 
         		if (adWhirlLayout.getVisibility() != View.GONE)
       				adWhirlLayout.setVisibility(View.GONE);
                   	}
           		 });         		 
          }
          
     } else {
			Log.e("BulkyLog", "adWhirlLayout is null !");
     }
    
   }
    
	@Override
	protected void onNewIntent(Intent intent) {
		// New intents are passed only to the store.
		if (m_store != null) {
			m_store.onNewIntent(intent);
		}
		}

	/**
	 * SFR_SMS and NEXWAY purchases go to their helpers and return early, ignoring _quantity; every
	 * other store uses m_store with the quantity.
	 */
	public void buyItem(int _id, int _quantity)	{
		switch (ShopManager.store) {
			case SFR_SMS:
				SFRHelper.getInstance().buyItem(_id, this);
				return;
			case NEXWAY:
				NexwayHelper.getInstance().buyItem(_id);
				return;
			default:
				break;
		}
		if (m_store != null) {
			m_store.buyItem(this, _id, _quantity);
		}
	}
	
	public void restoreItems() {
		if (m_store != null) {
			m_store.restoreItems(this);
		}
	}
	
	public void fetchInAppsInfos() {
		if (m_store != null) {
			m_store.fetchInAppsInfos(this);
		}
	}
	
	/**
	 * The last argument of addItem is true only for consumables; free and permanent items both
	 * pass false.
	 */
	public void addFreeItem(int _id, String _prinenorConsoInApp)
	{
		if (m_store != null) {
			m_store.addItem(_id, _prinenorConsoInApp, false);
		}
	}
	public void addConsummableItem(int _id, String _prinenorConsoInApp)	{
		if (m_store != null) {
			m_store.addItem(_id, _prinenorConsoInApp, true);
		}
	}
	public void addPermanentItem(int _id, String _prinenorConsoInApp)	{
		if (m_store != null) {
			m_store.addItem(_id, _prinenorConsoInApp, false);
		}
	}
	
	/**
	 * Facebook sees every result first, then the store branch runs, and the Games helper gets
	 * every result when enabled.
	 */
	@Override
	protected void onActivityResult(final int _requestCode, final int _resultCode, final Intent _data)
	{		
		if (facebookConnector != null) {
			 facebookConnector.getFacebook().authorizeCallback(_requestCode, _resultCode, _data);
		}

		// Google Play purchase results are processed only when the result is RESULT_OK and the
		// request code is REQUEST_BUY_ITEM; the Nexway store takes every result.
		if (ShopManager.store == ShopManager.Stores.NEXWAY) {
			NexwayHelper.getInstance().onActivityResult(_requestCode, _resultCode, _data);
		} else if (_resultCode == RESULT_OK) {

		    switch (_requestCode) {
		    case REQUEST_BUY_ITEM:
		    	if (m_store != null) {
					m_store.processPurchaseResult(_data, this);
		    	}
		        break;
	        default:
	            break;
		    }
		}
        
            // Pass on the activity result to the helper for handling
        if (bIsGPGSEnabled)
			mHelper.onActivityResult(_requestCode, _resultCode, _data);

	}

    /**
     * These Games calls use mHelper, which onStart creates, so they must not run before onStart.
     */
    public void incrementAchievement(String idAchievements,int numSteps) {
    	if (bIsGPGSEnabled) {
    		 Log.w("BulkyLog","Incrementing achivement "+idAchievements); 
    		 Games.Achievements.increment(mHelper.getApiClient(),idAchievements, numSteps);
		}
    }
    
    public void unlockAchievement(String idAchievements) {
    	if (bIsGPGSEnabled) {
    		 Log.w("BulkyLog","Unlocking achivement "+idAchievements); 
    		 Games.Achievements.unlock(mHelper.getApiClient(),idAchievements);
    	}
    }
    
    public void openAchievements() {
    	if (bIsGPGSEnabled) {
	    	Log.w("BulkyLog","Opening achivements "); 
	    	// The result comes back through onActivityResult, where only mHelper handles it.
	    	startActivityForResult(Games.Achievements.getAchievementsIntent(mHelper.getApiClient()), REQUEST_ACHIEVEMENTS);
    	}
    }
    
    private static final int REQUEST_LEADERBOARD =  1002;
    public void sendHighscore(String idLeaderboard,int highscore) {
    	if (bIsGPGSEnabled) {
	    	Log.w("BulkyLog","Sending score to leaderboard "+idLeaderboard); 
	    	Games.Leaderboards.submitScore(mHelper.getApiClient(),idLeaderboard, highscore);
    	}
    }
    
    public void openLeaderboard(String idLeaderboard) {
    	if (bIsGPGSEnabled) {
	    	 Log.w("BulkyLog","Opening leaderboard "+idLeaderboard); 
	    	 startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mHelper.getApiClient(), idLeaderboard), REQUEST_LEADERBOARD);
    	}
    }
    
    public void logFlurryEvent(String eventName, String[] options) {
    	if (bIsFlurryEnabled) {
    	// options holds key/value pairs side by side; {"level","3","mode","hard"} becomes
    	// {level=3, mode=hard}. An odd length makes options[i+1] throw at the last key, and for a
    	// repeated key the later value wins.
    	if (options != null) {
    		Map<String, String> map = new HashMap<String, String>();
	    	for (int i = 0 ; i < options.length; i+=2)	{
	    		map.put(options[i], options[i+1]);
	    	}
	    	FlurryAgent.logEvent(eventName, map);
    	} else {
    		FlurryAgent.logEvent(eventName);
    	}
    	}
    }
    
@Override
public String getPublicKey() {
	// Returned to AbstractBillingActivity, which uses it for billing.
	return "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	}

	@Override
	public void onRequestPurchaseResponse(String purchaseItemID, BillingRequest.ResponseCode responseCode) {
		// The response code's name is compared case-insensitively with "RESULT_OK"; on success the
		// product id is mapped through ShopManager to the numeric key the native side expects.
		String result = responseCode.toString();
		if (result.equalsIgnoreCase("RESULT_OK")) {
			int itemID;
			itemID = ShopManager.getInstance().getKey(purchaseItemID);
			BulkyEngineJNI.onItemBought(itemID);
		} else {
			Log.e("In-App Billing", "Error during the transaction : " + result);
		}
	}

	@Override
	public void onBillingChecked(boolean supported) {
		// Only logs whether billing is supported; nothing else depends on it here.
		if (supported == true) {
			Log.i("In-App Billing","In-app billing supported");
		}
		else {
			Log.i("In-App Billing","In-app billing NOT supported !");
		}
		
	}

	@Override
	public void onPurchaseStateChanged(String purchaseItemID,
			Transaction.PurchaseState state) {
		if (state == Transaction.PurchaseState.PURCHASED) {
			
			int itemID;
			itemID = ShopManager.getInstance().getKey(purchaseItemID);
			
		}
	}
	
	public void unlockDemo() {
		// Only SFR_SMS and NEXWAY handle demo unlocking; any other store does nothing.
		switch (ShopManager.store) {
			case SFR_SMS:
				SFRHelper.getInstance().unlockDemo(false, this);
				break;
			case NEXWAY:
				NexwayHelper.getInstance().unlockDemo(false);
				break;
			default:
				break;
		}
	}
	
	public void onDemoUnlocked() {
		// Passes the unlock on to the native side.
		BulkyEngineJNI.onDemoUnlocked();
	}

	public boolean isDemoUnlocked() {
		// Any store other than SFR_SMS or NEXWAY reports the demo as locked.
		switch (ShopManager.store) {
			case SFR_SMS:
				return SFRHelper.getInstance().isDemoUnlocked();
			case NEXWAY:
				return NexwayHelper.getInstance().isDemoUnlocked();
			default:
				break;
		}
		return false;
	}
	
	public void sendATTag(String p, String s, String[] args) {
		Log.w("PlayHaven","Sending AT tag ");

		ATParams params = new ATParams();
		       // s becomes the page name, and the level-2 value is "4" on tablets and "3" on
		       // phones, based on isTablet.
		       params.setPage(s);
 
		 if (isTablet) {
			 params.setLevel2("4");
	    } else {
	    	 	params.setLevel2("3");
	     }
		
		 
		 // Custom forms are numbered from 1, so args {"a","b"} give form "1"="a" and form "2"="b";
		 // a null args adds none.
		 if (args != null) {
			 for (int i=0;i<args.length;i++) {
				 params.setCustomForm(Integer.toString(i+1), args[i]);
			 }
		 }
       
       params.xt_sendTag();
	}

}

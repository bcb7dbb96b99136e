/*
 * Game activity built on the engine's base activity. It loads the native game library when the
 * class is first initialized, locks the screen to landscape and routes hardware keys. Back opens a
 * non-cancelable yes/no exit dialog whose Yes choice posts finish() through m_view's event queue.
 * Volume keys adjust the volume directly and show the system volume panel. System pop-ups get a
 * localized OK label and, on request, an icon.
 */
package com.prinenor.fortboyard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.prinenor.engine.BulkyEngineActivity;
import com.prinenor.engine.BulkyEngineLog;

public class FortBoyardActivity 
	extends BulkyEngineActivity 
{
    /**
     * Same value as the platform's sensor-landscape orientation constant; onCreate requests fixed
     * landscape instead.
     */
    public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;
    
    static {
    	// Load .so library
    	if (BulkyEngineLog.DEBUGGABLE) {
			Log.i("BulkyEngine", "*** Load native lib: libmyproject.so ***");
		}
    	// This runs once, when the class is initialized and before any instance exists. The
    	// library name must match the packaged .so, or class loading fails with an
    	// UnsatisfiedLinkError.
    	System.loadLibrary("fortboyard");
    }
    
	/**
	 * Builds the exit confirmation dialog and shows it through runOnUiThread, so the dialog is
	 * created on the UI thread.
	 */
	@SuppressWarnings("unused")
	protected void askForExit() {
		
		
		// Create DialogBuilder
		  AlertDialog.Builder adb = new AlertDialog.Builder(this)
	 
		   	.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() { 
		   		
		   		@Override
				public void onClick(DialogInterface dialog, int which) {
					// Yes does not call finish directly in the click handler. It posts finish
					// through m_view.queueEvent, so it runs in that queue's order.
					FortBoyardActivity.this.m_view.queueEvent(new Runnable() {
						
						@Override
						public void run() {
							FortBoyardActivity.this.finish();
						}
					});
				} 	  
		   	})  
		   	.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() { 
		   		
		   		@Override
				public void onClick(DialogInterface dialog, int which) {
		   			// No posts an empty task; the dialog closes and play continues.
		   			FortBoyardActivity.this.m_view.queueEvent(new Runnable() {
						
						@Override
						public void run() {
							
						}
					});
				}
		   	})
		   	.setOnKeyListener(new DialogInterface.OnKeyListener() {
		   		
		   		@Override
		        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {        
		                // Consumes only the search key. Other keys fall through to default
		                // handling, and Back cannot close the dialog because it is not cancelable.
		                return keyCode == KeyEvent.KEYCODE_SEARCH;        
		        }
		    })
		    .setOnCancelListener(new DialogInterface.OnCancelListener() {			
				@Override
				public void onCancel(DialogInterface dialog) {
		            
				}
			})
		   	.setCancelable(false);
		   	
		   	adb.setMessage(getResources().getText(R.string.exit) + "?");
		   			   	
		   	// This local holder class lets the anonymous runnable below carry the builder; its adb
		   	// field shadows the local variable of the same name.
		   	abstract class AlertBuilderRunnable implements Runnable
		    {//making a new class to hold the builder
		        public AlertDialog.Builder adb=null;
		        public AlertBuilderRunnable(AlertDialog.Builder adb){
		            super();
		            this.adb=adb;
		        }
		    }
		    // ask for exit
		    runOnUiThread(new AlertBuilderRunnable(adb) {
				@Override
				public void run() {
					// show() builds and displays the dialog inside the UI-thread runnable.
					adb.show();
				}
			});
	}
	
	@Override
	protected void showSystemPopUp(String message, boolean showIcon) {
		Resources res = getResources();
		// With showIcon set, the four-argument overload receives the app's pop-up icon; otherwise
		// it receives null.
		if ( showIcon ) {
			showSystemPopUp(message, showIcon, res.getString(R.string.systempopup_ok), res.getDrawable(R.drawable.systempopup_icon));
		} else {
			showSystemPopUp(message, showIcon, res.getString(R.string.systempopup_ok), null);
		}
	}
	
	 
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // Screen Orientation
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	// Back opens the exit prompt, and the event still goes on to super.onKeyDown below, so the
    	// base class also sees it.
    	if ( keyCode == KeyEvent.KEYCODE_BACK ) {
    		askForExit();
    	} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
    		// Raises or lowers the volume and shows the system volume panel; super.onKeyDown is
    		// still called afterwards for these keys.
    		AudioManager myAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
	        myAudioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			AudioManager myAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
	        myAudioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		}
    	
    	return super.onKeyDown(keyCode, event);
    }
}

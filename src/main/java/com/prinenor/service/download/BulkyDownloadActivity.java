package com.prinenor.service.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.prinenor.engine.BulkyEngineActivity;
import com.prinenor.engine.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.security.MessageDigest;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BulkyDownloadActivity extends Activity {
	private class DownloaderTask extends AsyncTask<String, Long, Boolean> {
		File tmpFile = null;

		// Before the tasks execution
		@Override
		protected void onPreExecute() {
			// Display the download popup
			mDownloadAlertDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... sParam) {
			/*
	        	We first need to create the local file (in the SDCard) where to store the downloaded data.
	        	The data is written to a temporary file, renamed to "main.<version>.<packagename>.obb" as soon as the download is complete.
			 **/
			int count;
			InputStream input = null;
			OutputStream output = null;
			
			try {
				URL url;
				url = new URL (sParam[0]);
				url.openConnection().connect();
				
				String sPackageName;
				
				sPackageName = BulkyDownloadActivity.this.getPackageName();
				// Check if a SDCard is mounted
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == true)  {
					File externalDir = Environment.getExternalStorageDirectory();
					/*
					 * Make sure the Android/obb/<packagename> directory exists in the
					 * SDCard
					 **/
					File expPath = new File (externalDir.toString()
							+ "/Android/obb/" + sPackageName);
					if (expPath.exists() == false) {
						// if it doesn't, create it
						expPath.mkdirs();
					}
					/*
					 * Build the path of the file on the SDCard where the download will end up
					 * The filename is of the form "main.<version>.<packagename>.obb"
					 **/
					String srtMainFile;
					srtMainFile = expPath + File.separator + "main." + EXP_MAIN_VERSION
								+ "." + sPackageName + ".obb";
					mObbFile = new File (srtMainFile);
					if (mObbFile.exists() == true) {
						// It already exists, delete it
						mObbFile.delete();
					}
				}
				input = new BufferedInputStream (url.openStream());
				tmpFile = new File (mObbFile.getParent(), "tmpdownload");
				if (tmpFile.exists() == false) {
					tmpFile.createNewFile();
				}
				output = new FileOutputStream (tmpFile);
				MessageDigest digest = MessageDigest.getInstance ("MD5");
				byte data[] = new byte[1024];
				long total = 0;

				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					publishProgress (total);
					output.write(data, 0, count);
					digest.update(data, 0, count);
				}
				
				output.flush();
				output.close();
				input.close();
				
				// Compare the downloaded data with the md5 given in the XML document
				String sDownloadedMD5 = toHexString (digest.digest());
				if ((mFileMD5 == null) || (sDownloadedMD5.equalsIgnoreCase (mFileMD5.trim()) == false)) {
					if (tmpFile.exists() == true) {
						tmpFile.delete();
					}
					return (false);
				}
			} catch (Exception e) {
				e.printStackTrace ();
				try { if (output != null) output.close(); } catch (Exception ce) {}
				try { if (input != null) input.close(); } catch (Exception ce) {}
				if ((tmpFile != null) && (tmpFile.exists() == true)) {
					tmpFile.delete();
				}
				return (false);
			}
			return (true);
		}

		/*
		 * Called after a progression of the download
		 **/
		@Override
		protected void onProgressUpdate (Long ... progression) {
			// We calculate the percent done
			int percent = (int) ((double) (progression[0] * 100L) / mFileSize);
			/*
			 * We set the ProgressBar in indeterminate mode to false,
			 * then we give it a maximum value of 100 and the current
			 * percentage of downloaded bytes
			 **/
			mDownloadProgressBar.setIndeterminate(false);
			mDownloadProgressBar.setMax(100);
			mDownloadProgressBar.setProgress(percent);

			/*
			 * We update the different TextView (progression in megas and
			 * percents done)
			 **/
			mDownloadPercentTextView.setText(Integer.toString(percent)+"%");
			double totalMB;
			totalMB = (double) mFileSize / (double) (1024 * 1024);
			totalMB = new BigDecimal (totalMB).setScale (1, RoundingMode.HALF_EVEN).doubleValue();
			double progressionMB;
			progressionMB = (double) progression[0] / (double) (1024 * 1024);
			progressionMB = new BigDecimal (progressionMB).setScale (1, RoundingMode.HALF_EVEN).doubleValue();
			mDownloadProgressTextView.setText(Double.toString(progressionMB)+" MB / "+Double.toString(totalMB)+" MB");
		}

		// After the download !
		@Override
		protected void onPostExecute (Boolean result) {
			// We dismiss the download popup
			mDownloadAlertDialog.dismiss();
			bIsDownloadingFile = false;
			/*
			 * We rename the temporary file
			 * to "main.<version>.<packagename>.obb"
			 **/
			if (result) {
				tmpFile.renameTo (mObbFile);
				checkResource();
			} else {
				showFatalSystemPopUp(getResources().getString(R.string.bulkydownload_download_process_error));
			}
		}
	}

	private class XMLDownloaderTask extends AsyncTask<Void, Integer, Document> {
		@Override
		protected Document doInBackground (Void ... params) {
			Document doc = null;
			HttpResponse response;
			
			HttpGet verificationGet = new HttpGet (mXMLUrl);
			DefaultHttpClient verificationClient = new DefaultHttpClient ();
			try {
				response = verificationClient.execute (verificationGet);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return (doc);
			} catch (Exception e) {
				e.printStackTrace();
				return (doc);
			}
			
			if (response.getStatusLine ().getStatusCode () != 200) {
				Log.d ("BulkyLog", "HTTP error, invalid server status code: " + response.getStatusLine());
			}
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db;
			try {
				db = dbf.newDocumentBuilder ();
				doc = db.parse (response.getEntity ().getContent());
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closes the connection, and the response's content stream with it
				verificationClient.getConnectionManager().shutdown();
			}

			return (doc);
		}
		
		// After the download !
		@Override
		protected void onPostExecute (Document result) {
			mXMLDocument = result;
			if ((mXMLDocument != null) && (parseXMLResourceFile() == false)) {
				mXMLDocument = null;
			}
			checkResource();
		}
	}
	final Handler resourceCheckHandler = new Handler() {
		@Override
		public void handleMessage (Message message) {
			boolean filesDelivered;
			
			if (message.what == 1) {
				filesDelivered =  (message.arg1 == 1);
				// Check if the resources are present on the device
				runOnUiThread(new Runnable () {
					public void run() { onResourceChecked(filesDelivered); }
				});
			}
		}
	};

	protected void checkNetworkStatus() {
		/*
		 * First check if there is an active network (connection to the network)
		 * If there's no network, then we try to check if the resources are present
		 * If there is a network then we connect to the defined URL host in order
		 * to check if the files are present
		 * Depending on the Application DLC version, we'll connect to the suited BulkyDownload XML file.
		 * If the files are NOT present, the user is asked to download them
		 **/

		ConnectivityManager cm;
		NetworkInfo ni;

		cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		ni = cm.getActiveNetworkInfo();
		// Check if the state is CONNECTED, i.e. there's an active network
		bIsConnected = ((ni != null) && (ni.getState().compareTo(NetworkInfo.State.CONNECTED) == 0));
		if (bIsConnected == false) {
			// There is no active network, "check" only if the files are on the device
			checkResource();
		} else {
			// Is network, download the XML file in order to figure out where to get the main obb file
			downloadXMLResourceFile ();
		}
	}

	/* 
	 * Check if the download is needed
	 * In order to speed up the process, we check the resources
	 * in a thread
	 **/
	protected void checkResource() {
		// Display the spinning gear (if applies)
		mSpinningGear.setVisibility(View.VISIBLE);
		new Thread(new Runnable () {
			public void run () {
				// Set a flag if the files are delivered or not
				boolean filesDelivered;
				filesDelivered = expansionFilesDelivered ();
				
				Message mMessage = resourceCheckHandler.obtainMessage();
				mMessage.what = 1;
				mMessage.arg1 = (filesDelivered) ? 1 : 0;
				resourceCheckHandler.sendMessage(mMessage);
			}
		}).start();
	}

	protected void checkStorageDevice() {
		/*
		 * We have first to check if we can write on the SDCard
		 **/
		File externalDir;

		externalDir = Environment.getExternalStorageDirectory();
		if ((externalDir == null) || (externalDir.canWrite() == false)) {
			// We show a message telling the user there is no storage on his device
			showFatalSystemPopUp(getResources().getString(R.string.bulkydownload_no_storage));
		} else {
			/*
			 * Once there is an existing location where we can write the file
			 * to be downloaded, we can check if there is network, i.e. connection
			 * to the network
			 **/
			checkNetworkStatus ();
		}
	}
	
	protected void downloadXMLResourceFile () {
		new XMLDownloaderTask ().execute ();
	}
	
	private static String toHexString (byte[] bytes) {
		StringBuilder sb = new StringBuilder (bytes.length * 2);
		for (byte b : bytes) {
			sb.append (String.format ("%02x", b & 0xff));
		}
		return (sb.toString ());
	}
	
	protected boolean parseXMLResourceFile () {
		int parsingVersion;
		boolean ret;
		
		ret = false;
		try {
			NodeList dlcs = mXMLDocument.getElementsByTagName("dlc");
			for (int i = 0; i < dlcs.getLength (); i++) {
				Node dlc = dlcs.item (i);
				NamedNodeMap attributes = dlc.getAttributes();
				parsingVersion = Integer.parseInt (attributes.getNamedItem("versioncode").getNodeValue());
				if (parsingVersion == EXP_MAIN_VERSION) {
					ret = true;

					mFileMD5 = attributes.getNamedItem("md5").getNodeValue ();
					mFileSize = Long.parseLong(attributes.getNamedItem("size").getNodeValue());
					NodeList childs = dlc.getChildNodes ();
					for (int j = 0; j < childs.getLength (); j++) {
						Node node = childs.item (j);
						if (node.getNodeName ().compareTo ("url") == 0) {
							mFileURL = node.getFirstChild().getNodeValue();
							break;
						}
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace ();
			ret = false;
		}
		return (ret);
	}

	boolean expansionFilesDelivered() {
		try {
			BulkyEngineActivity.expansionFile = APKExpansionSupport.getAPKExpansionZipFile (getApplicationContext(),EXP_MAIN_VERSION, EXP_PATCH_VERSION);
			if (BulkyEngineActivity.expansionFile != null)  {
			    	return (true);
			}
		} catch (Exception e) {
			
		}
		return (false);
	}

	protected static RelativeLayout mBackgroundLayout;

	protected static ProgressBar mSpinningGear;
	protected static TextView mDownloadProgressTextView;
	protected static TextView mDownloadPercentTextView;
	protected static ProgressBar mDownloadProgressBar;
	protected static AlertDialog mDownloadAlertDialog;

	protected static int EXP_MAIN_VERSION = 12;
	protected static final int EXP_PATCH_VERSION = 0;
	protected final static String mXMLUrl = "https://cdn.example/fortboyard/android/premium/V2/bulkydownload_android.xml";

	// Status variables
	protected static boolean bIsConnected = false;
	protected static boolean bIsDownloadingFile = false;
	protected static boolean bIsActive = true;
	protected static boolean bIsOver = false;
	
	protected static Document mXMLDocument = null;
	protected static String mFileMD5 = null;
	protected static long mFileSize = 0;
	protected static String mFileURL = null;
	protected static File mObbFile = null;
	
	protected void onResourceChecked (boolean filesOK) {
		// Check if we have connection to the network
		if (bIsConnected == true) {
			// We have to download the ressource if there are absent
			if (filesOK == true) {
				// The resources are delivered, start the main activity
				runMainActivity ();
			} else {
				if (mXMLDocument != null) {
					// We have to get those from the URL given in the XML document
					showDownloadAskPopup ();
				} else {
					// We never managed to get/parse that darn XML document
					showFatalSystemPopUp (getResources ().getString (R.string.bulkydownload_download_xml_error));
				}
			}
		} else {
			// There is no network connection
			if (filesOK == true) {
				// Files were delivered
				runMainActivity ();
			} else {
				// Files are absent, show an error message (fatal)
				showFatalSystemPopUp (getResources ().getString (R.string.bulkydownload_no_internet));
			}
		}
	}
	@Override
	public void onCreate (Bundle savedInstanceState)  {
		super.onCreate (savedInstanceState);
		                                                                               
		mBackgroundLayout = new RelativeLayout (this);
		
		PackageInfo pinfo;
		try {
			pinfo = getPackageManager().getPackageInfo (getPackageName(), 0);
			EXP_MAIN_VERSION = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		
		/*
		 * The spinning gear is shown in the bottom right corner
		 * while the resources are checked
		 **/
		mSpinningGear = new ProgressBar(this);
		mSpinningGear.setIndeterminate (true);
		mSpinningGear.setVisibility (View.VISIBLE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mBackgroundLayout.addView (mSpinningGear, params);
		
		/*
		 * Then we create an alert dialog
		 * This one will be filled by the download informations gathered,
		 * i.e. the number of downloaded bytes and the size of the file
		 **/
		LinearLayout layout = new LinearLayout (this);
		layout.setOrientation (LinearLayout.VERTICAL);
		
		RelativeLayout horizontalLayout = new RelativeLayout (this);
		
		mDownloadProgressTextView = new TextView (this);
		mDownloadProgressTextView.setText ("0 MB / 0 MB");
		RelativeLayout.LayoutParams trndParams = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		trndParams.addRule (RelativeLayout.ALIGN_PARENT_TOP);
		trndParams.addRule (RelativeLayout.ALIGN_PARENT_LEFT);
		horizontalLayout.addView (mDownloadProgressTextView, trndParams);
		
		mDownloadPercentTextView = new TextView (this);
		mDownloadPercentTextView.setText ("0 %");
		RelativeLayout.LayoutParams trdRightParams = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		trdRightParams.addRule (RelativeLayout.ALIGN_PARENT_TOP);
		trdRightParams.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
		horizontalLayout.addView (mDownloadPercentTextView, trdRightParams);
		
		mDownloadProgressBar = new ProgressBar (this, null, android.R.attr.progressBarStyleHorizontal);
	    mDownloadProgressBar.setIndeterminate (true);
	    
		layout.addView(horizontalLayout);
		layout.addView(mDownloadProgressBar, new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mDownloadAlertDialog = new AlertDialog.Builder(this)
							.setView (layout)
							.setOnKeyListener(new DialogInterface.OnKeyListener () {
								@Override
								public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event) {
									return (keyCode == KeyEvent.KEYCODE_SEARCH);
								}}) // We consume the SEARCH button key
							.setOnCancelListener (new DialogInterface.OnCancelListener() {
										public void onCancel (DialogInterface dialog) {
										}
			   				})
			   				.setCancelable (false)
			   				.setTitle (R.string.bulkydownload_download_ui_title)
			   				.create ();
		
		setContentView (mBackgroundLayout, new RelativeLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
	   	//enable the keep screen on mode for this view
	   	mBackgroundLayout.setKeepScreenOn (true);
		
		/*
		 * Then we check if the application is downloading the file
		 * If not, then we start the checks
		 **/
		if (bIsDownloadingFile == false) {
			// We first verify that we can write something on the SDCard
			checkStorageDevice ();
		}
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    bIsActive = false;
	    mDownloadAlertDialog.dismiss();
	}

	@Override
	protected void onResume () {
		super.onResume ();
		bIsActive = true;
		if (bIsOver == true) {
			// We can start the game
			runMainActivity ();
		} else if ((bIsDownloadingFile == true) && (mDownloadAlertDialog != null)) {
			/*
			 * We display the download progress dialog again as it was
			 * dismissed on pause. We also hide the spinning gear,
			 * as it's now useless
			 **/
			mSpinningGear.setVisibility (View.GONE);
			mDownloadAlertDialog.show();
		}
	}
	
	protected void runMainActivity () {
		// We hide the spinning gear (if set had showed it)
		mSpinningGear.setVisibility (View.GONE);
		bIsOver = true;
		if (bIsActive == true) {
			Intent intent = new Intent (getPackageName() + ".intent.bulky.DOWNLOAD");
			// Add an extra flag
			intent.putExtra (getPackageName(),"resource.OK");

			// Send this intent to notify the download is over
			sendBroadcast (intent);
		}
	}
	
	protected void showFatalSystemPopUp(String msg) {
	   	final AlertDialog.Builder adb = new AlertDialog.Builder(this)
						.setPositiveButton(getResources().getString(android.R.string.ok),
								new DialogInterface.OnClickListener() {
							          public void onClick(DialogInterface dialog, 
							        		   				int whichButton) {
								              finish();
						}})
								.setOnKeyListener(new DialogInterface.OnKeyListener () {
									@Override
									public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event) {
										return (keyCode == KeyEvent.KEYCODE_SEARCH);
									}}) // We consume the SEARCH button key
								.setOnCancelListener (new DialogInterface.OnCancelListener() {
									public void onCancel (DialogInterface dialog) {
									}
				   				})
				   				.setCancelable (false)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(R.string.text_error_title)
				           .setMessage(msg);
		runOnUiThread(new Runnable () {
			public void run() { adb.create().show(); }
		});
	}

	protected void showDownloadAskPopup () {
	   	final AlertDialog.Builder adb = new AlertDialog.Builder(this)
					.setPositiveButton(getResources().getString(android.R.string.yes),
							new DialogInterface.OnClickListener() {
						          public void onClick(DialogInterface dialog, int whichButton) {
						          		startDownload ();
				           		}})
					.setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener () {
			              public void onClick(DialogInterface dialog, int which) {
							          showFatalSystemPopUp (getResources ().getString (R.string.bulkydownload_download_refused));
			              }
					})
					.setOnKeyListener(new DialogInterface.OnKeyListener () {
						@Override
						public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event) {
							return (keyCode == KeyEvent.KEYCODE_SEARCH);
						}}) // We consume the SEARCH button key
					.setOnCancelListener (new DialogInterface.OnCancelListener() {
						public void onCancel (DialogInterface dialog) {
						}
		   				})
		   				.setCancelable (false);
		String msg = getResources().getString (R.string.bulkydownload_request_popup_msg);
		double filesize = (double) mFileSize / (double) (1024f * 1024f);

		filesize = new BigDecimal (filesize).setScale (1, RoundingMode.HALF_EVEN).doubleValue();

		msg = msg.replaceAll("XXX", Double.toString (filesize));
		adb.setMessage(msg);
		runOnUiThread(new Runnable () {
			public void run() { adb.create().show(); }
		});
	}
	
	protected void startDownload() {
		// Stop the spinning gear
		mSpinningGear.setVisibility (View.GONE);
		bIsDownloadingFile = true;
		new DownloaderTask().execute(mFileURL);
	}
}

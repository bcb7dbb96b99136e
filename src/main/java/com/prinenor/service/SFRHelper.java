/*
 * Runs two SMS-billed purchase flows through a payment handler: buying one of four numbered items,
 * and unlocking the full game. init must run first to create the handler and params. buyItem and
 * unlockDemo fetch the price, rebuild a chain of static dialogs on the UI thread and, from the
 * current status code, either report success to the IInAppBuyable callback or show an offer or
 * retry dialog. Confirming starts InitiateInappTask or InitiateUnlockTask, which later dismiss and
 * show those same static dialogs; an activation code typed into screenK or unlockScreenK is
 * checked through the handler as another route to success.
 */
package com.prinenor.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.prinenor.engine.R;
import com.jalrevan.pxsmsunlock2.Pxsmsunlock_handler;
import com.jalrevan.pxsmsunlock2.Pxsmsunlock_params;

import java.util.HashMap;

/**
 * Lazily created singleton holding the payment handler, its params and the table of item codes.
 */
public class SFRHelper {
	/**
	 * Code passed to display_prix and initiate_unlock for the full-game unlock; used exactly as
	 * given.
	 */
	String unlockID = "NDkxNTJfMDBfMTRfMTJfCB";
	
	/**
	 * Maps the item numbers callers pass to buyItem onto the codes the handler expects; only keys
	 * 1 to 4 are filled.
	 */
	private HashMap<Integer, String> items = new HashMap<Integer, String>();
	
	/**
	 * Protected, so code outside this package gets the shared instance through getInstance unless
	 * it subclasses.
	 */
	protected SFRHelper() {
		items.put(new Integer(1), "NDkxNTJfMDFfMDhfMDhfBB");
		items.put(new Integer(2), "NDkxNTJfMDJfMDNfMDNfB3");
		items.put(new Integer(3), "NDkxNTJfMDNfMDlfMDlf57");
		items.put(new Integer(4), "NDkxNTJfMDRfMTJfMTJf03");
	}

	private static SFRHelper instance = null;

	/**
	 * Creates the instance on the first call and returns that same instance afterwards; init still
	 * has to be called on it before any payment method.
	 */
	public static SFRHelper getInstance() {
		if (instance == null) {
			instance = new SFRHelper();
		}
		return instance;
	}

	/**
	 * Both stay null until init runs; every payment method dereferences them, so calling one
	 * before init throws NullPointerException.
	 */
	protected Pxsmsunlock_handler handler;
	protected Pxsmsunlock_params params;

	/**
	 * Stores the item's code on params and fetches its price, then on the UI thread rebuilds all
	 * item dialogs and branches on check_inapp. The activity argument must also be an Activity,
	 * because it is cast for every dialog and string lookup.
	 */
	public void buyItem(final int itemId, final IInAppBuyable activity) {
		// Autoboxes itemId for the lookup; an id outside 1 to 4 leaves extension_id null. The code
		// stays on params so the tasks and the activation-code path read the same value.
		params.extension_id = items.get(itemId);
		// Fetched on the calling thread before the runnable is posted, then captured as final for
		// every dialog text.
		final String price = handler.display_prix(params.extension_id);
		try {
			((Activity) activity).runOnUiThread(new Runnable() {

				public void run() {

					// Success dialog, shown by CheckInappTask on a result of 1; its close button
					// only dismisses it.
					screenG = new AlertDialog.Builder((Activity) activity).setNegativeButton(R.string.sfr_close, new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setOnKeyListener(new OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// Returning true consumes the search key so it cannot act on the
							// dialog; with setCancelable(false) the back key does not cancel it
							// either, so only the buttons close it.
							return keyCode == KeyEvent.KEYCODE_SEARCH;
						}
					}).setOnCancelListener(new OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
						}
					}).setCancelable(false).setTitle(((Activity) activity).getString(R.string.sfr_payment_accepted)).setMessage(((Activity) activity).getString(R.string.sfr_payment_accepted_description)).create();

					// Waiting dialog shown while the payment is initiated and polled; every task
					// outcome dismisses it.
					screenE = new AlertDialog.Builder((Activity) activity).setNegativeButton(android.R.string.cancel, new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setOnKeyListener(new OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return keyCode == KeyEvent.KEYCODE_SEARCH;
						}
					}).setOnCancelListener(new OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
						}
					}).setCancelable(false).setTitle(((Activity) activity).getString(R.string.sfr_sending_sms)).create();
					// replaceAll puts the price in place of each XXX, e.g. a text "Pay XXX" with
					// price "2" becomes "Pay 2".
					screenE.setMessage(((Activity) activity).getString(R.string.sfr_sending_sms_description).replaceAll("XXX", price));

					// Confirmation dialog reached from screenD, screenF and screenH; its confirm
					// button starts the payment.
					screenC = new AlertDialog.Builder((Activity) activity).setPositiveButton(((Activity) activity).getString(R.string.sfr_confirm), new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The waiting dialog is shown before the task starts because the
							// task's onProgressUpdate is what dismisses it; clear_inapp for the
							// same extension id runs before initiate_inapp is called.
							screenE.show();
							handler.clear_inapp(params.extension_id);
							new InitiateInappTask(SFRHelper.this, activity, itemId).execute();
						}
					}).setNegativeButton(android.R.string.cancel, new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setOnKeyListener(new OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return keyCode == KeyEvent.KEYCODE_SEARCH;
						}
					}).setOnCancelListener(new OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
						}
					}).setCancelable(false).setTitle(((Activity) activity).getString(R.string.sfr_confirm)).create();
					screenC.setMessage(((Activity) activity).getString(R.string.sfr_confirm_description).replaceAll("XXX", price));

					// Offer dialog shown when check_inapp answers -2: buy leads to screenC, and
					// the neutral button opens the terms URL.
					screenD = new AlertDialog.Builder((Activity) activity).setPositiveButton(((Activity) activity).getString(R.string.sfr_buy_expansion_btn_positive), new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							screenC.show();
						}
					}).setNeutralButton(((Activity) activity).getString(R.string.sfr_buy_expansion_btn_neutral), new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The URL is whatever the handler returns for the "CGV" key and is
							// opened by any app that handles ACTION_VIEW.
							String url = handler.get_sfr_url("CGV", null);
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							((Activity) activity).startActivity(i);
						}
					}).setNegativeButton(android.R.string.cancel, new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setOnKeyListener(new OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return keyCode == KeyEvent.KEYCODE_SEARCH;
						}
					}).setOnCancelListener(new OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
						}
					}).setCancelable(false).setTitle(((Activity) activity).getString(R.string.sfr_buy_expansion)).create();
					screenD.setMessage(((Activity) activity).getString(R.string.sfr_buy_expansion_description).replaceAll("XXX", price));

					LayoutInflater inflater = (LayoutInflater) ((Activity) activity).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View layout = inflater.inflate(R.layout.sfr_screenf, (ViewGroup) ((Activity) activity).findViewById(R.id.sfr_screenf_layout_root));

					final Button modifierButton = (Button) layout.findViewById(R.id.sfr_screenf_button1);
					final Button closeButton = (Button) layout.findViewById(R.id.sfr_screenf_button2);

					//put the price in the first button
					modifierButton.setText(((Activity) activity).getString(R.string.sfr_sending_sms_btn_positive).replaceAll("XXX", price));

					// Failure dialog built from sfr_screenf; its first button, labelled with the
					// price, retries through screenC, and the second only closes.
					screenF = new AlertDialog.Builder((Activity) activity).setView(layout).setOnKeyListener(new OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return keyCode == KeyEvent.KEYCODE_SEARCH;
						}
					}).setOnCancelListener(new OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
						}
					}).setCancelable(false).setTitle(((Activity) activity).getString(R.string.sfr_sending_sms_failed)).create();
					// Dismisses before showing screenC so only one dialog of the chain is up at a
					// time.
					modifierButton.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							screenF.dismiss();
							screenC.show();
						}
					});
					closeButton.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							screenF.dismiss();
						}
					});

					LayoutInflater inflater2 = (LayoutInflater) ((Activity) activity).getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					View layout2 = inflater2.inflate(R.layout.sfr_screenh, (ViewGroup) ((Activity) activity).findViewById(R.id.sfr_screenh_layout_root));

					final Button modifierbutton1 = (Button) layout2.findViewById(R.id.sfr_screenh_button1);
					final Button modificationentrydecodebutton = (Button) layout2.findViewById(R.id.sfr_screenh_button2);
					final Button closeButtonh = (Button) layout2.findViewById(R.id.sfr_screenh_button3);

					//put the price in the first button
					modifierbutton1.setText(((Activity) activity).getString(R.string.sfr_sending_sms_btn_positive).replaceAll("XXX", price));

					// Dialog for a -1 status from check_inapp or initiate_inapp: retry via
					// screenC, enter an activation code via screenK, or close.
					screenH = new AlertDialog.Builder((Activity) activity).setView(layout2).setOnKeyListener(new OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return keyCode == KeyEvent.KEYCODE_SEARCH;
						}
					}).setOnCancelListener(new OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
						}
					}).setCancelable(false).setTitle(((Activity) activity).getString(R.string.sfr_buy_expansion)).create();
					modifierbutton1.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							screenH.dismiss();
							screenC.show();
						}
					});
					modificationentrydecodebutton.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							screenH.dismiss();
							screenK.show();
						}
					});
					closeButtonh.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							screenH.dismiss();
						}
					});

					LayoutInflater inflater3 = (LayoutInflater) ((Activity) activity).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View layout3 = inflater3.inflate(R.layout.sfr_screenk, (ViewGroup) ((Activity) activity).findViewById(R.id.sfr_screenk_layout_root));

					final EditText screenK_editText1 = (EditText) layout3.findViewById(R.id.sfr_screenk_input1);

					final Button buttonValiderActivation = (Button) layout3.findViewById(R.id.sfr_screenk_button1);
					final Button buttonRetourActivation = (Button) layout3.findViewById(R.id.sfr_screenk_button2);
					final Button buttonCloseActivation = (Button) layout3.findViewById(R.id.sfr_screenk_button3);

					// Activation-code dialog; the code is checked synchronously on the UI thread
					// through check_code.
					screenK = new AlertDialog.Builder((Activity) activity).setView(layout3).setOnKeyListener(new OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return keyCode == KeyEvent.KEYCODE_SEARCH;
						}
					}).setOnCancelListener(new OnCancelListener() {

						// On cancel the user returns to screenH rather than leaving the flow.
						@Override
						public void onCancel(DialogInterface dialog) {
							screenK.dismiss();
							screenH.show();
						}
					}).setCancelable(false).setTitle(((Activity) activity).getString(R.string.sfr_enter_activation_code)).create();
					buttonValiderActivation.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							screenK.dismiss();
							// The text is read before the field is cleared, so the toast below can
							// still quote the typed code.
							final String activationCode = screenK_editText1.getText().toString();
							screenK_editText1.setText("");

							//call the method check_code
							int id = handler.check_code(activationCode);

							// A negative id means the code was rejected: the toast repeats the
							// code with the failure text, and the dialog reopens empty for another
							// try.
							if (id < 0) {
								Toast.makeText((Activity) activity, activationCode + " " + ((Activity) activity).getString(R.string.sfr_enter_activation_code_failed), Toast.LENGTH_LONG).show();
								screenK.show();
							} else {

								// Reports the id returned by check_code, which can differ from the
								// itemId this dialog was built for; clear_inapp still uses the
								// extension id stored by buyItem.
								activity.onInAppItemPurchased(id);
								handler.clear_inapp(params.extension_id);
							}

						}
					});

					buttonRetourActivation.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							screenK.dismiss();
							screenH.show();
						}
					});
					buttonCloseActivation.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							screenK.dismiss();
						}
					});

					//call the method check_inapp
					int result = handler.check_inapp(params.extension_id);
					//analyze the result:
					switch (result) {
					// Status checked synchronously on the UI thread once all dialogs exist, so
					// each branch can show one. 1 reports the item as already bought and then
					// clears it; codes other than 1, -2 and -1 show nothing.
					case 1:
						activity.onInAppItemPurchased(itemId);
						handler.clear_inapp(params.extension_id);
						break;

					case -2:
						screenD.show();
						break;

					case -1:
						screenH.show();
						break;
					}
				}

			});
		} catch (Exception e) {
			// Only the posting of the runnable is inside this try: a non-Activity argument fails
			// the cast and is printed here, while exceptions thrown later inside run happen on the
			// UI thread outside it.
			e.printStackTrace();
		}
	}

	/**
	 * Must run before the other methods; each call replaces the shared params and handler, so the
	 * activity passed most recently is the one the handler holds.
	 */
	public void init(Activity activity) {
		params = new Pxsmsunlock_params("YOUR_APP_ID", "YOUR_APP_KEY", false);
		handler = new Pxsmsunlock_handler(activity, params);
	}

	/**
	 * Synchronous status query; only an answer of 1 counts as unlocked, so -1, -2 and any other
	 * code give false.
	 */
	public boolean isDemoUnlocked() {
		//get the unlock status of the demo:
		int result = handler.check_unlock();
		return result == 1;
	}

	/**
	 * Static and rebuilt on every buyItem call; the package-visible ones are read by
	 * InitiateInappTask and CheckInappTask, which therefore act on the dialogs built by the most
	 * recent call.
	 */
	private static AlertDialog screenC;
	private static AlertDialog screenD;
	static AlertDialog screenE;
	static AlertDialog screenF;
	static AlertDialog screenG;
	static AlertDialog screenH;
	private static AlertDialog screenK;

	/**
	 * Same scheme for unlockDemo; the package-visible ones are used by InitiateUnlockTask and
	 * CheckUnlockTask.
	 */
	private static AlertDialog unlockScreenB;
	private static AlertDialog unlockScreenC;
	static AlertDialog unlockScreenE;
	static AlertDialog unlockScreenF;
	static AlertDialog unlockScreenG;
	static AlertDialog unlockScreenH;
	private static AlertDialog unlockScreenK;

	/**
	 * Passes the activity to the handler's check_inbox; like every other call here, it needs init
	 * first.
	 */
	public void onResume(Activity activity) {
		//call the method check_inbox()
		handler.check_inbox(activity);
	}

	/**
	 * Mirrors buyItem for the full-game unlock, keyed by unlockID instead of an item code: builds
	 * the unlock dialogs on the UI thread and branches on check_unlock. The activity argument must
	 * be an Activity.
	 */
	public void unlockDemo(boolean isFirstRun, final IInAppBuyable activity) {
		// Fetched on the calling thread and substituted for XXX in every text below.
		final String price = handler.display_prix(unlockID);

		try {
			((Activity) activity).runOnUiThread(new Runnable() {

				public void run() {

					// Unlock success dialog, shown by CheckUnlockTask on a result of 1.
					unlockScreenG = new AlertDialog.Builder((Activity) activity).setNegativeButton(R.string.sfr_close, new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setOnKeyListener(new OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return keyCode == KeyEvent.KEYCODE_SEARCH;
						}
					}).setOnCancelListener(new OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
						}
					}).setCancelable(false).setTitle(((Activity) activity).getString(R.string.sfr_payment_accepted)).setMessage(((Activity) activity).getString(R.string.sfr_buy_full_game_payment_accepted_description)).create();

					// Offer dialog for a -2 status: buy goes to unlockScreenC, and the neutral
					// button opens the terms URL.
					unlockScreenB = new AlertDialog.Builder((Activity) activity).setPositiveButton(((Activity) activity).getString(R.string.sfr_buy_expansion_btn_positive), new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							unlockScreenC.show();
						}
					}).setNeutralButton(((Activity) activity).getString(R.string.sfr_buy_expansion_btn_neutral), new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String url = handler.get_sfr_url("CGV", null);
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							((Activity) activity).startActivity(i);
						}
					}).setNegativeButton(android.R.string.cancel, new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setOnKeyListener(new OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return keyCode == KeyEvent.KEYCODE_SEARCH;
						}
					}).setOnCancelListener(new OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
						}
					}).setCancelable(false).setTitle(((Activity) activity).getString(R.string.sfr_buy_full_game)).setMessage(((Activity) activity).getString(R.string.sfr_buy_full_game_description).replaceAll("XXX", price)).create();

					// Waiting dialog kept open by InitiateUnlockTask and dismissed by whichever
					// task reports the outcome.
					unlockScreenE = new AlertDialog.Builder((Activity) activity).setNegativeButton(android.R.string.cancel, new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setOnKeyListener(new OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return keyCode == KeyEvent.KEYCODE_SEARCH;
						}
					}).setOnCancelListener(new OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
						}
					}).setCancelable(false).setTitle(((Activity) activity).getString(R.string.sfr_sending_sms)).setMessage(((Activity) activity).getString(R.string.sfr_sending_sms_description).replaceAll("XXX", price)).create();

					// Confirm shows the waiting dialog first, then starts InitiateUnlockTask,
					// whose onProgressUpdate dismisses it.
					unlockScreenC = new AlertDialog.Builder((Activity) activity).setPositiveButton(((Activity) activity).getString(R.string.sfr_confirm), new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							unlockScreenE.show();
							//call the method initiate to start payment
							new InitiateUnlockTask(SFRHelper.this, activity).execute();
						}
					}).setNegativeButton(android.R.string.cancel, new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setOnKeyListener(new OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return keyCode == KeyEvent.KEYCODE_SEARCH;
						}
					}).setOnCancelListener(new OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
						}
					}).setCancelable(false).setTitle(((Activity) activity).getString(R.string.sfr_confirm)).setMessage(((Activity) activity).getString(R.string.sfr_buy_full_game_confirm_description).replaceAll("XXX", price)).create();

					LayoutInflater inflater = (LayoutInflater) ((Activity) activity).getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					View layout = inflater.inflate(R.layout.sfr_screenf, (ViewGroup) ((Activity) activity).findViewById(R.id.sfr_screenf_layout_root));

					final Button modifierButton = (Button) layout.findViewById(R.id.sfr_screenf_button1);
					final Button closeButton = (Button) layout.findViewById(R.id.sfr_screenf_button2);

					//put the price in the first button
					modifierButton.setText(((Activity) activity).getString(R.string.sfr_sending_sms_btn_positive).replaceAll("XXX", price));

					unlockScreenF = new AlertDialog.Builder((Activity) activity).setView(layout).setOnKeyListener(new OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return keyCode == KeyEvent.KEYCODE_SEARCH;
						}
					}).setOnCancelListener(new OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
						}
					}).setCancelable(false).setTitle(((Activity) activity).getString(R.string.sfr_sending_sms_failed)).create();
					modifierButton.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							unlockScreenF.dismiss();
							unlockScreenC.show();
						}
					});
					closeButton.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							unlockScreenF.dismiss();
						}
					});

					LayoutInflater inflater2 = (LayoutInflater) ((Activity) activity).getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					// The unlock retry dialog uses its own layout, with a fourth button that opens
					// the URL the handler returns for the "GAME" key.
					View layout2 = inflater2.inflate(R.layout.sfr_unlockscreenh, (ViewGroup) ((Activity) activity).findViewById(R.id.sfr_unlockscreenh_layout_root));

					final Button modifierbutton1 = (Button) layout2.findViewById(R.id.sfr_unlockscreenh_button1);
					final Button modificationentrydecodebutton = (Button) layout2.findViewById(R.id.sfr_unlockscreenh_button2);
					final Button gameButton = (Button) layout2.findViewById(R.id.sfr_unlockscreenh_button3);
					final Button closeButtonh = (Button) layout2.findViewById(R.id.sfr_unlockscreenh_button4);

					//put the price in the first button
					modifierbutton1.setText(((Activity) activity).getString(R.string.sfr_sending_sms_btn_positive).replaceAll("XXX", price));

					unlockScreenH = new AlertDialog.Builder((Activity) activity).setView(layout2).setOnKeyListener(new OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return keyCode == KeyEvent.KEYCODE_SEARCH;
						}
					}).setOnCancelListener(new OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
						}
					}).setCancelable(false).setTitle(((Activity) activity).getString(R.string.sfr_buy_full_game)).create();
					modifierbutton1.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							unlockScreenH.dismiss();
							unlockScreenC.show();
						}
					});
					modificationentrydecodebutton.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							unlockScreenH.dismiss();
							unlockScreenK.show();
						}
					});
					gameButton.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							String url = handler.get_sfr_url("GAME", null);
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							((Activity) activity).startActivity(i);
						}
					});
					closeButtonh.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							unlockScreenH.dismiss();
						}
					});

					LayoutInflater inflater3 = (LayoutInflater) ((Activity) activity).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View layout3 = inflater3.inflate(R.layout.sfr_unlockscreenk, (ViewGroup) ((Activity) activity).findViewById(R.id.sfr_unlockscreenk_layout_root));

					final EditText screenK_editText1 = (EditText) layout3.findViewById(R.id.sfr_unlockscreenk_input1);

					final Button buttonValiderActivation = (Button) layout3.findViewById(R.id.sfr_unlockscreenk_button1);
					final Button buttonRetourActivation = (Button) layout3.findViewById(R.id.sfr_unlockscreenk_button2);
					final Button buttonCloseActivation = (Button) layout3.findViewById(R.id.sfr_unlockscreenk_button3);

					// Activation-code dialog for the unlock; cancelling returns to unlockScreenH.
					unlockScreenK = new AlertDialog.Builder((Activity) activity).setView(layout3).setOnKeyListener(new OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return keyCode == KeyEvent.KEYCODE_SEARCH;
						}
					}).setOnCancelListener(new OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							unlockScreenK.dismiss();
							unlockScreenH.show();
						}
					}).setCancelable(false).setTitle(((Activity) activity).getString(R.string.sfr_enter_activation_code)).create();
					buttonValiderActivation.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							// Dismisses first and reads the text before clearing the field, so the
							// toast can quote the code.
							unlockScreenK.dismiss();
							final String activationCode = screenK_editText1.getText().toString();
							//clean field
							screenK_editText1.setText("");

							//call the method check_code
							int result = handler.check_code(activationCode);

							// Any non-negative result unlocks the demo; the returned value itself
							// is not used further.
							if (result < 0) {
								Toast.makeText((Activity) activity, activationCode + " " + ((Activity) activity).getString(R.string.sfr_enter_activation_code_failed), Toast.LENGTH_LONG).show();
								unlockScreenK.show();
							} else {
								activity.onDemoUnlocked();
							}
						}
					});
					buttonRetourActivation.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							unlockScreenK.dismiss();
							unlockScreenH.show();
						}
					});
					buttonCloseActivation.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							unlockScreenK.dismiss();
						}
					});

					//call the method check_unlock
					int result = handler.check_unlock();

					switch (result) {
					// 1 reports the demo as unlocked without any dialog; -2 offers the purchase,
					// -1 opens the retry dialog, and other codes show nothing.
					case 1:
						activity.onDemoUnlocked();
						break;

					case -2:
						unlockScreenB.show();
						break;

					case -1:
						unlockScreenH.show();
						break;
					}
				}

			});
		} catch (Exception e) {
			// As in buyItem, only a failure to post the runnable, such as a failed Activity cast,
			// lands here.
			e.printStackTrace();
		}

	}
}

/*
 * Runs an SMS purchase flow: send() stores an item marked PENDING in the "pxsmsunlock"
 * preferences, registers receivers for the SMS send and delivery reports, texts the item's token
 * to the short number, then polls the preferences until the stored status leaves PENDING.
 * Unlocking relies on six-digit codes: check_inbox matches every inbox message against CODE and
 * passes each hit to check_code, which looks items up by code. check_inapp and check_unlock scan
 * the inbox first, then read the stored item's status. The handler keeps at most one pair of
 * receivers registered, as send and clear_inapp both unregister the previous pair before acting.
 */
package com.jalrevan.pxsmsunlock2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.util.Base64;

import java.sql.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Pxsmsunlock_handler {
    // The SMS platform's short number and site (placeholders)
    static final String NUMBER = "81039";
    /**
     * Base of the pages built by get_sfr_url.
     */
    static final String URL = "https://pxsmsunlock.example/";
    /**
     * Actions of the two PendingIntents; the receivers are registered for these same actions, and
     * setPackage keeps the broadcasts inside this app.
     */
    static final String SENT = "com.jalrevan.pxsmsunlock2.SENT";
    static final String DELIVERED = "com.jalrevan.pxsmsunlock2.DELIVERED";
    // Stored as the item's "snt" until Pxsmsunlock_mo_snt reports the send result
    static final int PENDING = 2;
    // How long a sent purchase waits for its code
    static final long TTL = 7 * 24 * 3600 * 1000L;
    /**
     * Matches exactly six digits that are not part of a longer digit run: "code 123456." yields
     * 123456, while "1234567" yields nothing.
     */
    static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)");

    private Activity activity;
    public boolean f_test;
    private Pxsmsunlock_item item;
    private Pxsmsunlock_params params;
    private SharedPreferences preferences;
    private Pxsmsunlock_mo_rcv rcv;
    /**
     * Set together with rcv, so unregister tests this field alone; both are null while no
     * receivers are registered.
     */
    private Pxsmsunlock_mo_snt snt;

    public Pxsmsunlock_handler(Activity activity, Pxsmsunlock_params params) {
        this.activity = activity;
        this.params = params;
        this.f_test = params.f_test;
        this.preferences = activity.getSharedPreferences("pxsmsunlock", Context.MODE_PRIVATE);
        // Replaced by the item that send creates; check_code updates this copy as well.
        this.item = new Pxsmsunlock_item(this.preferences, params.clef);
    }

    // extension id: Base64 of "<reference>_<extension>_<tier>_<price tier>_", then two check characters
    private static String[] fields(String extensionId) {
        // Drops the two trailing check characters, Base64-decodes the rest and splits it on "_";
        // index 1 is the extension and index 3 the price tier. A malformed id throws out of
        // decode, parseInt or the array index.
        return new String(Base64.decode(extensionId.substring(0, extensionId.length() - 2), Base64.DEFAULT)).split("_");
    }

    private static int extension(String extensionId) {
        return Integer.parseInt(fields(extensionId)[1]);
    }

    // price in cents of a price tier
    private static int prix(String extensionId) {
        // Any price tier not listed here gives -1.
        switch (Integer.parseInt(fields(extensionId)[3])) {
            case 3:
                return 159;
            case 8:
                return 79;
            case 9:
                return 299;
            case 12:
                return 499;
            default:
                return -1;
        }
    }

    public String display_prix(String extensionId) {
        int p = prix(extensionId);
        // Cents split into euros and two-digit cents: 159 gives "1,59€" and 79 gives "0,79€".
        return (p / 100) + "," + String.format("%02d", new Object[]{Integer.valueOf(p % 100)}) + "\u20ac";
    }

    public int initiate_inapp(String extensionId) {
        return send(extensionId);
    }

    public int initiate_unlock(String extensionId) {
        return send(extensionId);
    }

    // Sends the purchase SMS and waits up to 30 s for its send result: 1 sent, -2 failed, -1 no result
    private int send(String extensionId) {
        // Parsed before any state changes, so a malformed id throws while the stored items are
        // still untouched.
        int ext = extension(extensionId);
        // The old receivers are released before the fields below are overwritten, since their
        // references are needed to unregister them.
        unregister();
        Pxsmsunlock_item it = new Pxsmsunlock_item(this.preferences, this.params.clef);
        // An earlier item for this extension is deleted, so the extension keeps one record.
        if (it.findByExtension(ext)) {
            it.del();
        }
        // The item expires TTL after now, 7 days being 604,800,000 ms; state() treats it as no
        // purchase once that date has passed.
        it.create(this.preferences, this.params.clef, ext, prix(extensionId), new Date(System.currentTimeMillis() + TTL));
        // Written before the SMS goes out, so the loop below can tell "no report yet" apart from a
        // result.
        it.sent = PENDING;
        it.write();
        this.item = it;
        this.snt = new Pxsmsunlock_mo_snt(this.activity, this, it);
        this.rcv = new Pxsmsunlock_mo_rcv(this.activity, this, it);
        register(this.snt, SENT);
        register(this.rcv, DELIVERED);
        // The message body: method, version, reference, extension id and the item's token,
        // separated by spaces.
        String text = this.params.method + " " + this.params.version + " " + this.params.reference + " " + extensionId + " " + it.token;
        try {
            SmsManager.getDefault().sendTextMessage(NUMBER, null, text, intent(SENT), intent(DELIVERED));
        } catch (RuntimeException e) {
            return -2;
        }
        // The preference the loop polls; extension 5 gives "item_005_snt", and the wait can end
        // early only when the send result lands under this key.
        String key = "item_" + String.format("%03d", new Object[]{Integer.valueOf(ext)}) + "_snt";
        try {
            // At most 300 waits of 100 ms, 30 s in all, blocking the calling thread; the loop
            // leaves as soon as the value differs from PENDING.
            for (int i = 0; i < 300 && this.preferences.getInt(key, 0) == PENDING; i++) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
        }
        // After an interrupt the wait stops early, and whatever status is stored at that point is
        // used.
        int s = this.preferences.getInt(key, 0);
        // 1 maps to 1, a value still at PENDING to -1, and anything else, including 0 for a
        // missing key, to -2.
        return s == 1 ? 1 : (s == PENDING ? -1 : -2);
    }

    private PendingIntent intent(String action) {
        // Both PendingIntents use request code 0, but their different actions keep them apart
        // instead of making one replace the other.
        return PendingIntent.getBroadcast(this.activity, 0, new Intent(action).setPackage(this.activity.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
    }

    private void register(BroadcastReceiver receiver, String action) {
        // Context.RECEIVER_EXPORTED exists from API 33; older releases only have the two-argument
        // form.
        if (Build.VERSION.SDK_INT >= 33) {
            this.activity.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_EXPORTED);
        } else {
            this.activity.registerReceiver(receiver, new IntentFilter(action));
        }
    }

    private void unregister() {
        if (this.snt != null) {
            // Unregistering a receiver that is no longer registered throws
            // IllegalArgumentException, so the fields are cleared below to make a second call do
            // nothing.
            this.activity.unregisterReceiver(this.snt);
            this.activity.unregisterReceiver(this.rcv);
            this.snt = null;
            this.rcv = null;
        }
    }

    public int check_inapp(String extensionId) {
        // The inbox is scanned first, so a code that has already arrived is matched before the
        // status is read.
        check_inbox(this.activity);
        return state(extension(extensionId));
    }

    public int check_unlock() {
        check_inbox(this.activity);
        // Extension 0 is the one the unlock calls use.
        return state(0);
    }

    // 1 unlocked, -1 sent and waiting for its code, -2 none
    private int state(int ext) {
        Pxsmsunlock_item it = new Pxsmsunlock_item(this.preferences, this.params.clef);
        if (!it.findByExtension(ext)) {
            return -2;
        }
        if (it.unlock) {
            return 1;
        }
        // -1 only while the send status is 1 and the expiry is still ahead; a week after sending,
        // an item with no matching code reads -2 again.
        return it.sent == 1 && it.ttl.after(new Date(System.currentTimeMillis())) ? -1 : -2;
    }

    /**
     * Returns the extension of the item whose code matches, or -1 when no item matches.
     */
    public int check_code(String code) {
        Pxsmsunlock_item it = new Pxsmsunlock_item(this.preferences, this.params.clef);
        if (!it.findByCode(code)) {
            return -1;
        }
        // keep the copy the receivers write from in step
        if (this.item.extension == it.extension) {
            this.item.unlock = true;
        }
        return it.extension;
    }

    public void check_inbox(Activity activity) {
        // Only the body column of every inbox message is read; a null cursor means nothing to
        // scan.
        Cursor c = activity.getContentResolver().query(Uri.parse("content://sms/inbox"), new String[]{"body"}, null, null, null);
        if (c == null) {
            return;
        }
        while (c.moveToNext()) {
            // String.valueOf turns a null body into the text "null", so the matcher never receives
            // null.
            Matcher m = CODE.matcher(String.valueOf(c.getString(0)));
            // Every six-digit run in every message is tried, including numbers that have nothing
            // to do with a purchase.
            while (m.find()) {
                check_code(m.group());
            }
        }
        c.close();
    }

    public void clear_inapp(String extensionId) {
        unregister();
        Pxsmsunlock_item it = new Pxsmsunlock_item(this.preferences, this.params.clef);
        if (it.findByExtension(extension(extensionId))) {
            it.del();
        }
    }

    public String get_sfr_url(String page, String extra) {
        // Page "faq" with extra "x=1" gives URL + "faq?ref=<reference>&x=1"; a null extra adds
        // nothing after the reference.
        return URL + page + "?ref=" + this.params.reference + (extra != null ? "&" + extra : "");
    }
}

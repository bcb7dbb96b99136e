/*
 * Keeps the state of one purchasable item in SharedPreferences, under keys made of "item_", the
 * extension padded to three digits, "_" and a three-letter suffix. For example, extension 7 gives
 * "item_007_prx". read, write and del each build that prefix from the extension field and do
 * nothing while it is -1, so create or findByExtension must set it first. findByCode looks for a
 * stored item whose code matches the one entered, then loads it, marks it unlocked and saves it.
 * The SMS receivers change sent and received on a shared instance and then call write.
 */
package com.jalrevan.pxsmsunlock2;

import android.app.Activity;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.util.Map;
import java.util.Random;

public class Pxsmsunlock_item {
    Activity activity;
    String clef;
    String code;
    /**
     * -1 means no item is loaded; any other value picks the key prefix that read, write and del
     * use.
     */
    int extension;
    /**
     * Price in hundredths, shown by display_prix with a comma as the decimal separator; -1 after
     * reset.
     */
    int prix;
    SharedPreferences preferences;
    /**
     * Delivery outcome from the delivery receiver: 1 delivered, -1 not delivered, 0 unknown.
     */
    int received;
    int sent;
    String token;
    /**
     * Stored as the text from Date.toString and parsed back with Date.valueOf, so it keeps only
     * the day.
     */
    Date ttl;
    boolean unlock;

    public Pxsmsunlock_item(SharedPreferences preferences, String clef) {
        this.clef = clef;
        this.preferences = preferences;
        reset();
    }

    /**
     * A missing key also clears every field and sets extension to -1, so a read that stops partway
     * never leaves old and new values mixed.
     */
    private Boolean checkVar(String tag) {
        if (this.preferences.contains(tag)) {
            return Boolean.valueOf(true);
        }
        reset();
        return Boolean.valueOf(false);
    }

    /**
     * Hashes the token stored for the given extension, not this.token, together with clef. Each of
     * the first three MD5 bytes becomes two digits. For example, bytes 0xC8, 0x05, 0x63 give
     * 200%100=0, 5 and 99, so the code is "000599".
     */
    private Boolean codeisvalid(int extension, String cod) {
        if (cod.length() <= 0) {
            return Boolean.valueOf(false);
        }
        String ret = "";
        // An item with no stored token never validates.
        String storedToken = this.preferences.getString("item_" + String.format("%03d", new Object[]{Integer.valueOf(extension)}) + "_tkn", "");
        if (storedToken.length() == 0) {
            return Boolean.valueOf(false);
        }
        String seed = "";
        if (storedToken.length() != 0) {
            seed = storedToken + this.clef;
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(seed.getBytes());
                byte[] digest = md.digest();
                // Expected code: first three digest bytes, each reduced to two decimal digits
                int i = 0;
                while (i < 3 && i < digest.length) {
                    ret = ret + String.format("%02d", new Object[]{Integer.valueOf((digest[i] & 255) % 100)});
                    i++;
                }
            } catch (NoSuchAlgorithmException e) {
            }
        }
        if (ret.length() == 0) {
            return Boolean.valueOf(false);
        }
        // Exact string match, so "599" does not equal "000599"; all six digits must be entered.
        return Boolean.valueOf(cod.compareTo(ret) == 0);
    }

    /**
     * For example, prix 150 gives 150/100=1 and 150%100=50, so the result is "1,50€".
     */
    private String display_prix() {
        return (this.prix / 100) + "," + String.format("%02d", new Object[]{Integer.valueOf(this.prix % 100)}) + "\u20ac";
    }

    /**
     * Sets token to a decimal string between 0 and 99999999 with no zero padding; always returns
     * true.
     */
    private boolean getToken() {
        this.token = Integer.toString(new Random(System.currentTimeMillis()).nextInt(100000000));
        return true;
    }

    private void reset() {
        this.extension = -1;
        this.prix = -1;
        this.token = "";
        this.code = "";
        this.ttl = new Date(0);
        this.sent = 0;
        this.received = 0;
        this.unlock = false;
    }

    /**
     * An existing item whose ttl has passed is cleared, false is returned and nothing is written.
     * A missing item, or one that has not expired, is overwritten with a new token and zeroed
     * counters and then saved.
     */
    public boolean create(SharedPreferences preferences, String clef, int extension, int prix, Date ttl) {
        this.clef = clef;
        this.extension = extension;
        // This read uses the preferences already held, because the preferences argument is
        // assigned only further down.
        if (read()) {
            Date d = new Date(System.currentTimeMillis());
            if (this.ttl.compareTo(d) < 0) {
                reset();
                return false;
            }
        }
        // A failed read resets extension to -1, so clef and extension are assigned again before
        // the write.
        this.clef = clef;
        this.extension = extension;
        this.prix = prix;
        getToken();
        this.code = "";
        this.ttl = ttl;
        this.sent = 0;
        this.received = 0;
        this.unlock = false;
        this.preferences = preferences;
        write();
        return true;
    }

    /**
     * Removes any of the seven keys that are present and commits at once. The fields in memory
     * keep their values.
     */
    public boolean del() {
        if (this.extension == -1) {
            return false;
        }
        String s = "item_" + String.format("%03d", new Object[]{Integer.valueOf(this.extension)}) + "_";
        SharedPreferences.Editor edit = this.preferences.edit();
        if (this.preferences.contains(s + "prx")) {
            edit.remove(s + "prx");
        }
        if (this.preferences.contains(s + "tkn")) {
            edit.remove(s + "tkn");
        }
        if (this.preferences.contains(s + "cod")) {
            edit.remove(s + "cod");
        }
        if (this.preferences.contains(s + "ttl")) {
            edit.remove(s + "ttl");
        }
        if (this.preferences.contains(s + "snt")) {
            edit.remove(s + "snt");
        }
        if (this.preferences.contains(s + "rcv")) {
            edit.remove(s + "rcv");
        }
        if (this.preferences.contains(s + "ulk")) {
            edit.remove(s + "ulk");
        }
        edit.commit();
        return true;
    }

    public String dump() {
        String s = "";
        // Extension 0 is labelled as the demo item.
        if (this.extension == 0) {
            s = s + "Unlock demo\n";
        } else {
            s = s + "Extension : " + this.extension + "\n";
        }
        return ((((((s + "Prix : " + display_prix() + "\n") + "TTL : " + this.ttl + "\n") + "Token : " + this.token + "\n") + "Code : " + this.code + "\n") + "Sent : " + this.sent + "\n") + "Received : " + this.received + "\n") + "Unlock : " + this.unlock + "\n";
    }

    /**
     * Returns true only when some stored item's code matches. Iteration order of getAll is not
     * defined, so the first match found wins.
     */
    public boolean findByCode(String code) {
        Map<String, ?> keys = this.preferences.getAll();
        int ext = -1;
        if (keys == null) {
            return false;
        }
        for (String key : keys.keySet()) {
            if (key.contains("cod")) {
                // Expects keys shaped like "item_042_cod", where characters 5 to 7 hold the
                // extension, here 42.
                int extension = Integer.valueOf(key.substring(5, 8)).intValue();
                if (codeisvalid(extension, code).booleanValue()) {
                    ext = extension;
                    break;
                }
            }
        }
        if (ext == -1) {
            return false;
        }
        // Loads the matched item's fields first, so that write saves them with only unlock
        // changed.
        findByExtension(ext);
        this.unlock = true;
        write();
        return true;
    }

    /**
     * On a miss every field is reset, including extension, which goes back to -1.
     */
    public boolean findByExtension(int extension) {
        this.extension = extension;
        if (read()) {
            return true;
        }
        reset();
        return false;
    }

    /**
     * Reads seven keys in a fixed order and stops at the first missing one; checkVar has already
     * reset the fields in that case.
     */
    public boolean read() {
        if (this.extension == -1) {
            return false;
        }
        String s = "item_" + String.format("%03d", new Object[]{Integer.valueOf(this.extension)}) + "_";
        String key = s + "prx";
        if (!checkVar(key).booleanValue()) {
            return false;
        }
        this.prix = this.preferences.getInt(key, -1);
        key = s + "tkn";
        if (!checkVar(key).booleanValue()) {
            return false;
        }
        this.token = this.preferences.getString(key, "");
        key = s + "cod";
        if (!checkVar(key).booleanValue()) {
            return false;
        }
        this.code = this.preferences.getString(key, "");
        key = s + "ttl";
        if (!checkVar(key).booleanValue()) {
            return false;
        }
        // Parses the yyyy-mm-dd text that write stored from Date.toString.
        this.ttl = Date.valueOf(this.preferences.getString(key, ""));
        key = s + "snt";
        if (!checkVar(key).booleanValue()) {
            return false;
        }
        this.sent = this.preferences.getInt(key, 0);
        key = s + "rcv";
        if (!checkVar(key).booleanValue()) {
            return false;
        }
        this.received = this.preferences.getInt(key, 0);
        key = s + "ulk";
        if (!checkVar(key).booleanValue()) {
            return false;
        }
        this.unlock = this.preferences.getBoolean(key, false);
        return true;
    }

    /**
     * Saves all seven fields with a synchronous commit, but returns true whatever commit reports.
     */
    public boolean write() {
        if (this.extension == -1) {
            return false;
        }
        String s = "item_" + String.format("%03d", new Object[]{Integer.valueOf(this.extension)}) + "_";
        SharedPreferences.Editor edit = this.preferences.edit();
        edit.putInt(s + "prx", this.prix);
        edit.putString(s + "tkn", this.token);
        edit.putString(s + "cod", this.code);
        edit.putString(s + "ttl", this.ttl.toString());
        edit.putInt(s + "snt", this.sent);
        edit.putInt(s + "rcv", this.received);
        edit.putBoolean(s + "ulk", this.unlock);
        edit.commit();
        return true;
    }
}

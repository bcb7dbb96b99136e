/*
 * Holds the settings that are passed from one activity to the next as Intent extras. put_extra
 * writes seven named extras and get_extra reads them back under the same names, so the two methods
 * must be changed together.
 */
package com.jalrevan.pxsmsunlock2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Pxsmsunlock_params {
    public String clef;
    public String extension_id;
    public boolean f_test;
    public String method;
    public int os;
    public String reference;
    public String version;

    /**
     * Defaults for a caller that sets reference and clef later; extension_id starts empty.
     */
    public Pxsmsunlock_params() {
        this.method = "A4";
        this.version = "153";
        this.reference = "";
        this.clef = "";
        this.extension_id = "";
        this.os = 1;
        this.f_test = false;
    }

    public Pxsmsunlock_params(String reference, String clef, boolean f_test) {
        this.extension_id = "";
        this.method = "A4";
        this.version = "153";
        this.reference = reference;
        this.clef = clef;
        this.f_test = f_test;
        this.os = 1;
    }

    /**
     * The launching intent must carry extras. Bundle.getString returns null for a missing string,
     * getInt returns 0 for a missing os and getBoolean returns false.
     */
    public void get_extra(Activity activity) {
        Bundle e = activity.getIntent().getExtras();
        this.method = e.getString("method");
        this.version = e.getString("version");
        this.reference = e.getString("reference");
        this.clef = e.getString("clef");
        this.f_test = e.getBoolean("f_test");
        this.extension_id = e.getString("extension_id");
        this.os = e.getInt("os");
    }

    /**
     * Uses the same seven key names that get_extra reads.
     */
    public void put_extra(Intent i) {
        i.putExtra("method", this.method);
        i.putExtra("version", this.version);
        i.putExtra("reference", this.reference);
        i.putExtra("clef", this.clef);
        i.putExtra("f_test", this.f_test);
        i.putExtra("extension_id", this.extension_id);
        i.putExtra("os", this.os);
    }
}

/*
 * Records the send result of an outgoing SMS in the shared item and saves it, with toasts only
 * when the handler's f_test flag is set.
 */
package com.jalrevan.pxsmsunlock2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Pxsmsunlock_mo_snt extends BroadcastReceiver {
    private Activity activity;
    private Pxsmsunlock_handler handler;
    private Pxsmsunlock_item item;

    public Pxsmsunlock_mo_snt(Activity activity, Pxsmsunlock_handler handler, Pxsmsunlock_item item) {
        this.activity = activity;
        this.handler = handler;
        this.item = item;
    }

    public void onReceive(Context context, Intent intent) {
        // Cleared first, so codes that match no case below leave sent at 0.
        this.item.sent = 0;
        // Codes 1 to 4 are the SmsManager send errors named in the toasts. A generic failure
        // leaves sent at 0, while radio off, null PDU and no service set it to -1.
        switch (getResultCode()) {
            case -1:
                this.item.sent = 1;
                if (this.handler.f_test) {
                    Toast.makeText(this.activity, "mo_snt: Sent", 0).show();
                }
                break;
            case 1:
                if (this.handler.f_test) {
                    Toast.makeText(this.activity, "mo_snt: generic failure", 0).show();
                }
                break;
            case 2:
                if (this.handler.f_test) {
                    Toast.makeText(this.activity, "mo_snt: Radio OFF", 0).show();
                }
                this.item.sent = -1;
                break;
            case 3:
                if (this.handler.f_test) {
                    Toast.makeText(this.activity, "mo_snt: null PDU", 0).show();
                }
                this.item.sent = -1;
                break;
            case 4:
                if (this.handler.f_test) {
                    Toast.makeText(this.activity, "mo_snt: no service", 0).show();
                }
                this.item.sent = -1;
                break;
            default:
                break;
        }
        this.item.write();
    }
}

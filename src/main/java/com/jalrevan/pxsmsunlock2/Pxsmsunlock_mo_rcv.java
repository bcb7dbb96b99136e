/*
 * Records the delivery report of an outgoing SMS in the shared item and saves it. A toast is shown
 * only when the handler's f_test flag is set.
 */
package com.jalrevan.pxsmsunlock2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Pxsmsunlock_mo_rcv extends BroadcastReceiver {
    private Activity activity;
    private Pxsmsunlock_handler handler;
    private Pxsmsunlock_item item;

    public Pxsmsunlock_mo_rcv(Activity activity, Pxsmsunlock_handler handler, Pxsmsunlock_item item) {
        this.activity = activity;
        this.handler = handler;
        this.item = item;
    }

    public void onReceive(Context context, Intent intent) {
        // -1 is Activity.RESULT_OK. For any code other than -1 or 0, received keeps its earlier
        // value, yet the item is still written.
        switch (getResultCode()) {
            case -1:
                if (this.handler.f_test) {
                    Toast.makeText(this.activity, "MO received", 0).show();
                }
                this.item.received = 1;
                break;
            case 0:
                if (this.handler.f_test) {
                    Toast.makeText(this.activity, "MO not received", 0).show();
                }
                this.item.received = -1;
                break;
        }
        this.item.write();
    }
}

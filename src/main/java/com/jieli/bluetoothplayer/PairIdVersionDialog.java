/*
 * Dialog that shows pair_id_version_dialog and, on creation, marks the controller as expecting a
 * reply and sends one request. setController must be called before the dialog is first shown,
 * because onCreate uses the controller.
 */
package com.jieli.bluetoothplayer;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.jieli.bluetooth.BluetoothControl;
import com.zhongxinagda.bluetoothplayer.R;

public class PairIdVersionDialog extends Dialog{

    public PairIdVersionDialog(Context context, int theme) {
        super(context, theme);
    }
    private BluetoothControl controller;
    public void setController(BluetoothControl controller) {
        this.controller = controller;
    }
    private String tag = "PairedVersionIdDialog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pair_id_version_dialog);
        controller.setExpectReply(true);
        controller.sendRequest((short) 18262);

    }
}

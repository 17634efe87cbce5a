/*
 * Shows the state of a radio recording on a connected device and lets the user send requests from
 * two buttons. Status updates arrive as messages on a handler that onCreate registers with the
 * application object. Each message makes updateStatus poll the controller's play status and
 * restyle the status text, the logo and both buttons. The buttons and the back key send request
 * codes through the same controller, and onDestroy unregisters the handler only if it is still the
 * registered one.
 */
package com.jieli.subActivity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.bluetoothplayer.MyApplication;
import com.jieli.bluetooth.BluetoothControl;
import com.zhongxinagda.bluetoothplayer.R;

public class RadioRecordActivity extends Activity {

    /**
     * Registered with the application object in onCreate; any message it receives, whatever its
     * content, triggers updateStatus.
     */
    public Handler handler;

    private TextView statusText;
    private TextView frequencyText;
    private ImageView logoImage;
    private Button saveButton;
    private View pauseButton;

    private BluetoothControl controller;

    /**
     * Last accepted station frequency in 100 kHz steps; it stays 0 until an in-range reading
     * arrives, so the label can show 0.0 MHz.
     */
    private int frequency;
    private MyApplication app;

    public RadioRecordActivity() {
        // The no-argument Handler binds to the looper of the constructing thread, so handleMessage
        // and the view updates in updateStatus run on that thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                updateStatus(msg);
            }
        };
    }

    // frequency is given in units of 100 kHz
    private static String formatFrequency(int frequency) {
        // Integer division splits off the last digit: 1015 gives 101 and 5, so "101.5 MHz"; 875
        // gives "87.5 MHz".
        return frequency / 10 + "." + frequency % 10 + " MHz";
    }

    private void initViews() {
        logoImage = (ImageView) findViewById(R.id.record_radio_logo);
        statusText = (TextView) findViewById(R.id.show_record_radio_status);
        statusText.setText(R.string.mTextViewForStatus_prepare);
        saveButton = (Button) findViewById(R.id.btn_record_rec_save_radio);
        frequencyText = (TextView) findViewById(R.id.show_rec_radio_frequency);
        // The frequency label is filled only once, here, when the application says it should be
        // shown; later status messages do not refresh it.
        if(app.isFrequencyShown()) {
            updateFrequency();
        }
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is sent before finishing; the back key in onKeyDown sends the same
                // code.
                controller.sendRequest((short) 0x4e2b);
                finish();
            }
        });
        pauseButton = findViewById(R.id.btn_record_pause_radio);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Status 1 and statuses 2 or 3 map to two different request codes; any other
                // status, including 0 and 8, sends nothing on a click.
                byte status = controller.getPlayStatus();
                if(status == 0x1){
                    controller.sendRequest((short)0x502d);
                }else if((status == 0x2) || (status == 0x3)) {
                    controller.sendRequest((short) 0x5050);
                }
            }
        });
    }

    private void updateFrequency() {
        int reading = controller.getStationFrequency();
        // Only readings from 875 to 1089 (87.5 to 108.9 MHz) are kept; a reading of 1090 or 0
        // leaves the previous value, which the label then shows again.
        if ((reading >= 875) && (reading < 1090)) {
            frequency = reading;
        }
        frequencyText.setText(formatFrequency(frequency));
    }

    /**
     * The message argument is ignored: the current status is read from the controller on every
     * call, so repeated messages just redraw the same state.
     */
    public void updateStatus(Object message){
        byte status = controller.getPlayStatus();
        // finish() does not return early, so for status 8 the switch below still updates the views
        // of the closing activity.
        if (status == 0x8) {
            finish();
        }
        // Statuses 0 and 7 and the default branch leave the save button's enabled state as it was;
        // 1 and 8 disable it, while 2 and 3 enable it.
        switch (status){
            case 0x0:
                statusText.setText(R.string.mTextViewForStatus_prepare);
                pauseButton.setBackgroundResource(R.drawable.button_playing_play);
                pauseButton.setEnabled(false);
                logoImage.setImageResource(R.drawable.img_radio_logo_normal);
                break;
            case 0x1:
                statusText.setText(R.string.mTextViewForStatus_free);
                pauseButton.setBackgroundResource(R.drawable.button_playing_play);
                pauseButton.setEnabled(true);
                saveButton.setEnabled(false);
                logoImage.setImageResource(R.drawable.img_radio_logo_normal);
                break;
            case 0x2:
                statusText.setText(R.string.mTextViewForStatus_recording);
                pauseButton.setBackgroundResource(R.drawable.button_playing_pause);
                pauseButton.setEnabled(true);
                saveButton.setEnabled(true);
                logoImage.setImageResource(R.drawable.img_radio_logo_activity);
                break;
            case 0x3:
                statusText.setText(R.string.mTextViewForStatus_pause);
                pauseButton.setBackgroundResource(R.drawable.button_playing_play);
                pauseButton.setEnabled(true);
                saveButton.setEnabled(true);
                logoImage.setImageResource(R.drawable.img_radio_logo_normal);
                break;
            case 0x7:
                statusText.setText(R.string.mTextViewForStatus_prepare);
                pauseButton.setBackgroundResource(R.drawable.button_playing_play);
                pauseButton.setEnabled(true);
                logoImage.setImageResource(R.drawable.img_radio_logo_normal);
                break;
            case 0x8:
                statusText.setText(R.string.mTextViewForStatus_save);
                pauseButton.setBackgroundResource(R.drawable.button_playing_play);
                pauseButton.setEnabled(true);
                saveButton.setEnabled(false);
                logoImage.setImageResource(R.drawable.img_radio_logo_normal);
                break;
            default:
                statusText.setText(R.string.mTextViewForStatus_prepare);
                pauseButton.setBackgroundResource(R.drawable.button_playing_play);
                pauseButton.setEnabled(false);
                logoImage.setImageResource(R.drawable.img_radio_logo_normal);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_record_layout);
        app = (MyApplication) getApplication();
        // The handler must be registered before device status messages can reach this activity.
        app.setHandler(handler);

        // app and controller must be set before initViews, which calls app.isFrequencyShown and reads the
        // frequency through controller.
        controller = app.getDeviceService();

        setTitle(R.string.radio_record);

        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the back key the same request as the save button is sent, then the default
        // handling still runs and closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            controller.sendRequest((short)0x4e2b);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // Marks this instance as current on each resume, before the base class runs.
        app.setCurrentActivity(this);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Another activity may have registered its own handler since; clearing only when it is
        // still ours avoids removing that one.
        if (app.getHandler() == handler) {
            app.setHandler(null);
        }
        super.onDestroy();
    }

}

/*
 * Drives a recording screen through the inherited playerController. Button clicks send fixed short
 * request codes to it, and refreshStatus reads getPlayStatus() back to set the status text, the
 * logo and the button states. The views are looked up through the activity and given listeners in
 * onActivityCreated, so refreshStatus depends on that binding having run first. MyApplication
 * decides at bind time whether the mic playback button shows, and the volume buttons are hidden on
 * this screen. When the view is torn down, any shared MainTaskActivity dialog that is showing is
 * dismissed.
 */
package com.jieli.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.bluetoothplayer.BaseContainerFragment;
import com.jieli.bluetoothplayer.MainTaskActivity;
import com.jieli.bluetoothplayer.MyApplication;
import com.zhongxinagda.bluetoothplayer.R;

public class PlayingRecordFragment extends BaseContainerFragment {
    private Button micPlayButton;
    private Button playPauseButton;
    private ImageView recordLogo;
    private Button stopButton;
    private TextView statusText;
    /**
     * Cast from getActivity().getApplication() on every binding, and null until onActivityCreated
     * first runs.
     */
    private MyApplication application;

    /**
     * Looks up the views through getActivity() and attaches the listeners. refreshStatus dereferences
     * statusText, recordLogo, playPauseButton and stopButton, so this must have run before the
     * first refresh.
     */
    private void bindPlayerButtons(){
        statusText = (TextView)getActivity().findViewById(R.id.tv_playing_record_status);
        recordLogo = (ImageView)getActivity().findViewById(R.id.img_playing_record_logo);
        playPauseButton = (Button)getActivity().findViewById(R.id.btn_playing_record_playpause);
        micPlayButton = (Button)getActivity().findViewById(R.id.btn_mic_rec_play);
        playPauseButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The status is read at click time, not cached, so the request follows the current
                // state. Status 1 sends 20525, status 2 or 3 sends 20560, and any other value,
                // such as 0 or 8, sends nothing.
                byte status = playerController.getPlayStatus();
                if(status == 1)
                {
                    playerController.sendRequest((short) 20525);
                }else if(status == 2 || status == 3){
                    playerController.sendRequest((short) 20560);
                }
            }
        });
        stopButton = (Button)getActivity().findViewById(R.id.btn_playing_record_stop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sent whatever the current status is. refreshStatus disables this button only for
                // status 1.
                playerController.sendRequest((short) 20011);
            }
        });

        //mic record play
        application = (MyApplication)getActivity().getApplication();

        // Checked once, when the buttons are bound. A later change in isRecordSupported() shows up only
        // after binding runs again.
        if(application.isRecordSupported()){
            micPlayButton.setVisibility(View.VISIBLE);
        }else {
            micPlayButton.setVisibility(View.GONE);
        }
        // The listener is attached even when the button is GONE, so it can only fire if the button
        // is made visible again.
        micPlayButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                playerController.sendRequest((short) 20562);
            }
        });
        // These are looked up through the activity, so the ids need not be in record_layout. If an
        // id is absent, findViewById returns null and setVisibility throws.
        Button volDecButton = (Button)getActivity().findViewById(R.id.btn_playing_vol_dec);
        Button volIncButton = (Button)getActivity().findViewById(R.id.btn_playing_vol_inc);
        // On this screen the volume buttons end up hidden whatever isVolumeBarEnabled() returns.
        if(application.isVolumeBarEnabled()){
            volDecButton.setVisibility(View.GONE);
            volIncButton.setVisibility(View.GONE);
        }else {
            volDecButton.setVisibility(View.GONE);
            volIncButton.setVisibility(View.GONE);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. No views are looked up here; that happens in onActivityCreated.
        return inflater.inflate(R.layout.record_layout, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        // Only delegates to the base class, as do onCreate, onSaveInstanceState, onStop and
        // onConfigurationChanged.
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void refreshStatus(Object message) {
        // The message argument is ignored, and the screen is rebuilt from the current play status
        // alone. A status with no case leaves every view as it was. Status 0 changes only the
        // text, so the logo and buttons keep whatever the previous status set.
        switch (playerController.getPlayStatus()){
        case 0:
            statusText.setText(R.string.mTextViewForStatus_prepare);
            break;
        case 1:
            statusText.setText(R.string.mTextViewForStatus_free);
            recordLogo.setBackgroundResource(R.drawable.img_record_normal);
            playPauseButton.setBackgroundResource(R.drawable.button_playing_play);
            playPauseButton.setEnabled(true);
            // In status 1 only play is offered. Stop stays disabled until the status becomes 2, 3
            // or 8.
            stopButton.setEnabled(false);
            break;
        case 2:
            recordLogo.setBackgroundResource(R.drawable.img_record_logo_activity);
            statusText.setText(R.string.mTextViewForStatus_recording);
            // Status 2 is the only one that shows the pause drawable. For this status the click
            // handler sends 20560.
            playPauseButton.setBackgroundResource(R.drawable.button_playing_pause);
            playPauseButton.setEnabled(true);
            stopButton.setEnabled(true);
            break;
        case 3:
            recordLogo.setBackgroundResource(R.drawable.img_record_normal);
            statusText.setText(R.string.mTextViewForStatus_pause);
            playPauseButton.setBackgroundResource(R.drawable.button_playing_play);
            playPauseButton.setEnabled(true);
            stopButton.setEnabled(true);
            break;
        // Status 8 matches status 3 except for the text. The play/pause button is enabled here,
        // but its click handler sends nothing for status 8.
        case 8:
            recordLogo.setBackgroundResource(R.drawable.img_record_normal);
            statusText.setText(R.string.mTextViewForStatus_save);
            playPauseButton.setBackgroundResource(R.drawable.button_playing_play);
            playPauseButton.setEnabled(true);
            stopButton.setEnabled(true);
            break;
        }

    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Binding runs after the base class has handled onActivityCreated, so views and listeners
        // are set up again each time onActivityCreated is called.
        bindPlayerButtons();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onStop() {
        super.onStop();
    }



    @Override
    public void onDestroyView() {
        // Each shared dialog on MainTaskActivity is static and may never have been created. It is
        // null-checked and dismissed only while showing, all before super.onDestroyView().
        if(MainTaskActivity.noticeDialog != null && MainTaskActivity.noticeDialog.isShowing()){
            MainTaskActivity.noticeDialog.dismiss();
        }

        if(MainTaskActivity.fatalDialog != null && MainTaskActivity.fatalDialog.isShowing()){
            MainTaskActivity.fatalDialog.dismiss();
        }

        if(MainTaskActivity.exitDialog!= null && MainTaskActivity.exitDialog.isShowing()){
            MainTaskActivity.exitDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}

package com.jieli.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jieli.bluetoothplayer.BaseContainerFragment;
import com.jieli.bluetoothplayer.MainTaskActivity;
import com.jieli.bluetoothplayer.MyApplication;
import com.zhongxinagda.bluetoothplayer.R;

/**
 * Screen for udisk_layout. Beyond the base class, it only sets the visibility of the volume
 * buttons.
 */
public class UdiskFragment extends BaseContainerFragment{
    private MyApplication application;

    /**
     * The volume buttons are made visible whatever isPaused() returns. The application field is
     * assigned only here, so it stays null until d has run.
     */
    private void bindPlayerButtons() {
        application = (MyApplication)n().getApplication();
        Button volDecButton = (Button)n().findViewById(R.id.btn_playing_vol_dec);
        Button volIncButton = (Button)n().findViewById(R.id.btn_playing_vol_inc);
        if(application.isPaused()){
            volDecButton.setVisibility(View.VISIBLE);
            volIncButton.setVisibility(View.VISIBLE);
        }else {
            volDecButton.setVisibility(View.VISIBLE);
            volIncButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        return inflater.inflate(R.layout.udisk_layout, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void a(Bundle bundle) {
        super.a(bundle);
    }

    @Override
    public void d(Bundle bundle) {
        super.d(bundle);
        bindPlayerButtons();
    }

    @Override
    public void e(Bundle bundle) {
        super.e(bundle);
    }

    @Override
    public void f() {
        super.f();
    }

    @Override
    public void i() {
        // Same cleanup as the recording screen: any shared dialog that is showing is dismissed
        // before super.i().
        if(MainTaskActivity.noticeDialog != null && MainTaskActivity.noticeDialog.isShowing()){
            MainTaskActivity.noticeDialog.dismiss();
        }

        if(MainTaskActivity.fatalDialog != null && MainTaskActivity.fatalDialog.isShowing()){
            MainTaskActivity.fatalDialog.dismiss();
        }

        if(MainTaskActivity.exitDialog!= null && MainTaskActivity.exitDialog.isShowing()){
            MainTaskActivity.exitDialog.dismiss();
        }
        super.i();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void x() {
        super.x();
    }
}

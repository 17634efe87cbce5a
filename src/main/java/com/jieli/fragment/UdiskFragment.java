/*
 * Shows a plain screen inflated from udisk_layout and, once the activity is created, makes the
 * activity's volume decrease and increase buttons visible. View teardown dismisses whichever
 * shared MainTaskActivity dialogs are showing. The other lifecycle overrides only call through to
 * the base class.
 */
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

public class UdiskFragment extends BaseContainerFragment{
    /**
     * Holds the cast result of getActivity().getApplication(), which is read for the
     * isVolumeBarEnabled() check.
     */
    private MyApplication application;

    /**
     * The volume buttons are made visible whatever isVolumeBarEnabled() returns. The application field is
     * assigned only here, so it stays null until onActivityCreated has run.
     */
    private void showVolumeButtons() {
        application = (MyApplication)getActivity().getApplication();
        // The recording screen hides these same ids, so whichever fragment binds last decides
        // whether the volume buttons show. A missing id makes findViewById return null and the
        // setVisibility call throw.
        Button volDecButton = (Button)getActivity().findViewById(R.id.btn_playing_vol_dec);
        Button volIncButton = (Button)getActivity().findViewById(R.id.btn_playing_vol_inc);
        if(application.isVolumeBarEnabled()){
            volDecButton.setVisibility(View.VISIBLE);
            volIncButton.setVisibility(View.VISIBLE);
        }else {
            volDecButton.setVisibility(View.VISIBLE);
            volIncButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // attachToRoot is false, so the fragment manager, not this call, adds the view to the
        // container.
        return inflater.inflate(R.layout.udisk_layout, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Called after super, once the activity exists, because the lookups need it. This runs
        // again each time onActivityCreated does.
        showVolumeButtons();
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
        // Same cleanup as the recording screen: any shared dialog that is showing is dismissed
        // before super.onDestroyView().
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

    @Override
    public void onResume() {
        // Only delegates to the base class. The volume buttons are set only on activity creation,
        // not again on resume.
        super.onResume();
    }
}

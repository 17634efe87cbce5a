package com.jieli.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.jieli.audio.media_player.JL_MediaPlayerService;
import com.jieli.bluetoothplayer.MyApplication;

import org.robolectric.Robolectric;

/**
 * Stand-in for the host's part of binding a service: Android creates JL_MediaPlayerService and hands
 * its binder to MyApplication's bindService; Robolectric hands null unless told. This application,
 * named in robolectric.properties, registers the real service's binder before MyApplication binds.
 */
public class HostApplication extends MyApplication {
    @Override
    public void onCreate() {
        Intent intent = new Intent(this, JL_MediaPlayerService.class);
        JL_MediaPlayerService service = Robolectric.buildService(JL_MediaPlayerService.class, intent).create().get();
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, JL_MediaPlayerService.class), service.onBind(intent));
        super.onCreate();
    }
}

package com.jieli.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.jieli.audio.media_player.JL_MediaPlayerService;
import com.jieli.bluetoothplayer.MyApplication;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's part of binding a service: Android creates JL_MediaPlayerService and hands
 * its binder to MyApplication's bindService; Robolectric hands null unless told. This application,
 * named in robolectric.properties, registers the real service's binder before MyApplication binds.
 */
public class HostApplication extends MyApplication {
    /**
     * A device starts each application in a process of its own. Here the tests' applications, and
     * the controls and file trees that tests make, share one JVM, and FileTreeManager's finalizer
     * closes the database handle that every instance shares, under whichever test has it open. So
     * each is kept for the whole run, and none is finalized.
     */
    private static final List<Object> KEPT = new ArrayList<>();

    public static <T> T keep(T object) {
        KEPT.add(object);
        return object;
    }

    @Override
    public void onCreate() {
        keep(this);
        Intent intent = new Intent(this, JL_MediaPlayerService.class);
        JL_MediaPlayerService service = Robolectric.buildService(JL_MediaPlayerService.class, intent).create().get();
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, JL_MediaPlayerService.class), service.onBind(intent));
        super.onCreate();
    }
}

/*
 * A bound service that creates one MusicPlayer with the application context in onCreate and hands
 * it to clients in the same process through LocalBinder.getPlayer; every bind gets the same binder
 * object.
 */
package com.jieli.audio.media_player;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class JL_MediaPlayerService extends Service {
    private MusicPlayer player;
    public class LocalBinder extends Binder{

        public MusicPlayer getPlayer() {
            return player;
        }
    }

    private final IBinder binder = new LocalBinder();
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.player = new MusicPlayer(getApplicationContext());
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

}

/*
 * Hosts the MusicFragment page inside a frame layout and makes it the application's current
 * player. Only the first onActivityCreated of an instance, while installedPage() is null, builds a
 * new page. Any other call passes to reuseInstalledPage(), so a second activity creation does not
 * add a duplicate page.
 */
package com.jieli.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jieli.bluetoothplayer.BaseContainerFragment;
import com.jieli.bluetoothplayer.MyApplication;
import com.jieli.fragment.MusicFragment;
import com.zhongxinagda.bluetoothplayer.R;

public class MusicContainerFragment extends BaseContainerFragment {
    /**
     * Not saved, so a container recreated by the system starts with it false.
     */
    private boolean initialized;

    private void installPage() {
        // The new instance is registered as the current player before replaceFragment installs it.
        MusicFragment fragment = new MusicFragment();
        ((MyApplication)getActivity().getApplication()).setCurrentPlayer(fragment);
        // Replace the container with the new fragment
        replaceFragment(fragment, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With a null root, the view is returned unattached and its root layout_ attributes are
        // ignored.
        return inflater.inflate(R.layout.base_container_framelayout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!this.initialized && installedPage() == null) {
            this.initialized = true;
            installPage();
        } else {
            reuseInstalledPage();
        }
    }
}

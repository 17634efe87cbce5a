/*
 * Hosts the BluetoothPlaylistFragment page in a frame layout and registers it with the application
 * as the current player. Only the first onActivityCreated of an instance that finds no
 * installedPage() builds a new page. Any later call, or a call that finds a page already
 * installed, is handed to reuseInstalledPage().
 */
package com.jieli.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jieli.bluetoothplayer.BaseContainerFragment;
import com.jieli.bluetoothplayer.MyApplication;
import com.jieli.fragment.BluetoothPlaylistFragment;
import com.zhongxinagda.bluetoothplayer.R;

public class BluetoothContainerFragment extends BaseContainerFragment {
    /**
     * An instance field that starts false and is not saved, so a recreated container tests
     * installedPage() again.
     */
    private boolean initialized;

    private void installPage() {
        // The new instance becomes the current player before replaceFragment swaps it in.
        BluetoothPlaylistFragment fragment = new BluetoothPlaylistFragment();
        ((MyApplication)getActivity().getApplication()).setCurrentPlayer(fragment);
        // Replace the container with the new fragment
        replaceFragment(fragment, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A null root drops the layout_ attributes of the root element, and the fragment framework
        // attaches the returned view itself.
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

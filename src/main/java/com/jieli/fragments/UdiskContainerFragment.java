/*
 * Shows the U-disk page inside a container. On the first onActivityCreated it builds a
 * UdiskFragment, sets it as the application's current player and swaps it in with replaceFragment.
 * Later calls, or a container that already holds a page, go to reuseInstalledPage().
 */
package com.jieli.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jieli.bluetoothplayer.BaseContainerFragment;
import com.jieli.bluetoothplayer.MyApplication;
import com.jieli.fragment.UdiskFragment;
import com.zhongxinagda.bluetoothplayer.R;

public class UdiskContainerFragment extends BaseContainerFragment {
    /**
     * Guards installPage() so that it runs at most once per instance; after the first install,
     * only the reuse branch runs.
     */
    private boolean initialized;

    private void installPage() {
        UdiskFragment fragment = new UdiskFragment();
        ((MyApplication)getActivity().getApplication()).setCurrentPlayer(fragment);
        // Replace the container with the new fragment
        replaceFragment(fragment, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a root, so the root layout_ attributes are dropped and the framework
        // attaches the view.
        return inflater.inflate(R.layout.base_container_framelayout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both conditions must hold to install: not installed yet by this instance, and no page
        // left in the container from a restored state.
        if (!this.initialized && installedPage() == null) {
            this.initialized = true;
            installPage();
        } else {
            reuseInstalledPage();
        }
    }
}

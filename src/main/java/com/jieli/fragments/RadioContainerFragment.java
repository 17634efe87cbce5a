/*
 * Shows the radio page inside a container. On the first onActivityCreated it creates a
 * RadioFragment, makes it the application's current player and passes it to replaceFragment. Every
 * later onActivityCreated reuses the page the container already holds.
 */
package com.jieli.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jieli.bluetoothplayer.BaseContainerFragment;
import com.jieli.bluetoothplayer.MyApplication;
import com.jieli.fragment.RadioFragment;
import com.zhongxinagda.bluetoothplayer.R;

public class RadioContainerFragment extends BaseContainerFragment {
    /**
     * Set when the page is first installed. Once it is true, every later onActivityCreated on this
     * instance takes the reuse branch, even if installedPage() returns null.
     */
    private boolean initialized;

    private void installPage() {
        RadioFragment fragment = new RadioFragment();
        ((MyApplication)getActivity().getApplication()).setCurrentPlayer(fragment);
        // Replace the container with the new fragment
        replaceFragment(fragment, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A null root leaves the view unattached and ignores its root layout_ attributes. The
        // framework adds it to the container.
        return inflater.inflate(R.layout.base_container_framelayout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A restored container already holds a page, so installedPage() returns it and no second
        // RadioFragment is created on top of it.
        if (!this.initialized && installedPage() == null) {
            this.initialized = true;
            installPage();
        } else {
            reuseInstalledPage();
        }
    }
}

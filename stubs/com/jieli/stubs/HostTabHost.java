package com.jieli.stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's TabHost, as on a device. Robolectric's own ShadowTabHost keeps the tabs in a list of its
 * own and never adds their indicator views to the TabWidget, where MainTaskActivity looks for them (it
 * sizes the first). These shadows replace nothing, so TabHost's and TabSpec's own code runs.
 * Use with {@code @Config(shadows = {HostTabHost.class, HostTabHost.Spec.class})} (or robolectric.properties).
 */
@Implements(TabHost.class)
public class HostTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}

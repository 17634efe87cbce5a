/*
 * Checks that the fixed numbers CommonDialog reads from the dialog package's Resources class
 * resolve, in the built app, to the dialog layout and to each view id it expects. If a hard-coded
 * number drifts from the generated one, getResourceName returns a different name or throws
 * NotFoundException, and the test fails on the first wrong pair.
 */
package com.jieli.dialog;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources.NotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The numbers CommonDialog takes from {@link Resources} must name the dialog layout and its views in the built app. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void pinnedLayoutAndIdsResolveToTheirNames() throws NotFoundException {
        // The full name is needed because the plain name Resources refers to the dialog package's
        // class in this file.
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        String app = "com.zhongxinagda.bluetoothplayer:";
        assertEquals(app + "layout/dialog_container", res.getResourceName(Resources.Layout.dialog_container));
        // The ids and names are parallel arrays, so both must keep the same order and length.
        int[] ids = {Resources.Id.ll_dialog_container, Resources.Id.tv_title, Resources.Id.content_parent,
                Resources.Id.progressBar, Resources.Id.tv_content, Resources.Id.dialog_content_container,
                Resources.Id.line_id, Resources.Id.dialog_notify_ll, Resources.Id.tv_left, Resources.Id.divider_id,
                Resources.Id.tv_right};
        String[] names = {"ll_dialog_container", "tv_title", "content_parent", "progressBar", "tv_content",
                "dialog_content_container", "line_id", "dialog_notify_ll", "tv_left", "divider_id", "tv_right"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(app + "id/" + names[i], res.getResourceName(ids[i]));
        }
    }
}

/*
 * Renders the loss-prevention screen with native graphics so its QR image has a real bitmap. The
 * test then checks that saving writes a non-empty image file under the external files directory
 * and toasts the saved message. The file name comes from the user id and the invite URL through
 * ApiClient.
 */
package com.drarobex.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.feilun.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import unnamed.ApiClient;
import unnamed.TestSupport;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrarobexLossPreventionActivityTest {

    @Test
    public void saveQrWritesTheInviteCardAndToasts() throws Exception {
        DrarobexLossPreventionActivity activity = Robolectric.buildActivity(DrarobexLossPreventionActivity.class).setup().get();
        // The QR image is already set once the activity is created.
        assertNotNull(((ImageView) activity.findViewById(R.id.loss_prevention_qr)).getDrawable());

        activity.findViewById(R.id.loss_prevention_save).performClick();
        // The save finishes asynchronously, so the test waits for its toast.
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.loss_prevention_save_qr), ShadowToast.getTextOfLatestToast());
        ApiClient api = ApiClient.getInstance();
        // The expected name is the absolute value of the user id plus the invite URL's hash code.
        String name = String.valueOf(Math.abs(api.getUserId() + api.getInviteUrl().hashCode()));
        assertTrue(new File(activity.getExternalFilesDir(null) + name).length() > 0);
    }
}

/*
 * Checks under Robolectric that the application object starts in its main process and registers
 * itself as both the shared instance and the app context.
 */
package com.drarobex.main;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.AppContext;

@RunWith(RobolectricTestRunner.class)
public class DrarobexApplicationTest {

    @Test
    public void applicationStartsInTheMainProcess() {
        Object app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof DrarobexApplication);
        assertSame(app, DrarobexApplication.instance);
        assertSame(app, AppContext.getContext());
        DrarobexApplication application = (DrarobexApplication) app;
        // The main process of an app is named after its package, so this equality shows that
        // findProcessName identified the main process.
        assertTrue(application.getPackageName().equals(application.findProcessName(application)));
    }
}

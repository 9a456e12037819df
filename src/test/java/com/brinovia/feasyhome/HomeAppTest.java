/*
 * Starts the application under Robolectric and checks that it is a HomeApp and that utilcode's
 * Utils holds the same instance.
 */
package com.brinovia.feasyhome;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.blankj.utilcode.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeAppTest {

    @Test
    public void applicationStartsWithItsSettings() {
        // Robolectric creates the application declared in the manifest before the test body runs.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof HomeApp);
        // HomeApp.onCreate handed the application to utilcode
        assertSame(app, Utils.getApp());
    }
}

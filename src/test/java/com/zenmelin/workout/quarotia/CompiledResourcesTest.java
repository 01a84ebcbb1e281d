/*
 * Checks the package name and that ResourceId.baseId names a string resource with the same text as
 * R.string.app_name.
 */
package com.zenmelin.workout.quarotia;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import resids.ResourceId;

/** The app's own code reads the resources that aapt compiled. */
@RunWith(RobolectricTestRunner.class)
public class CompiledResourcesTest {
    @Test
    public void appNameIdResolvesInTheCompiledResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.zenmelin.workout.quarotia", context.getPackageName());
        assertEquals(context.getString(R.string.app_name), context.getString(ResourceId.baseId));
        assertEquals("string", context.getResources().getResourceTypeName(ResourceId.baseId));
    }
}

/*
 * Inflates every layout XML file under src/main/res/layout on a Robolectric activity with the
 * Material light theme, and collects every failure into one message. Each file's id comes from the
 * R.layout field named after the file. Files holding a merge tag are inflated into a fresh
 * FrameLayout and attached to it. All others go into one shared parent without being attached.
 */
package com.zenmelin.workout.quarotia;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Every layout that aapt compiled inflates, with the view classes that it names. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {
    @Test
    public void everyLayoutInflates() throws Exception {
        Activity activity = Robolectric.buildActivity(ZenmeLin.class).get();
        activity.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar);
        LayoutInflater inflater = LayoutInflater.from(activity);
        FrameLayout parent = new FrameLayout(activity);
        List<String> failed = new ArrayList<>();
        int count = 0;
        // The path is relative to the test run's working directory, which must be the module
        // folder for list() to find the files.
        for (String file : new File("src/main/res/layout").list()) {
            String name = file.substring(0, file.length() - ".xml".length());
            // A file with no R.layout field throws here, outside the try, so the test fails at
            // once instead of adding to the list.
            int id = R.layout.class.getField(name).getInt(null);
            try {
                // Any "<merge" in the file's text, even in a comment, counts as a merge layout.
                boolean merge = new String(Files.readAllBytes(new File("src/main/res/layout", file).toPath()),
                        StandardCharsets.UTF_8).contains("<merge");
                // A merge layout can only inflate into a root with attachToRoot true, so it gets
                // its own FrameLayout each time.
                inflater.inflate(id, merge ? new FrameLayout(activity) : parent, merge);
                count++;
            } catch (RuntimeException e) {
                // Only RuntimeExceptions are gathered, so every broken layout is reported together
                // in the final message.
                failed.add(name + ": " + e);
            }
        }
        assertTrue("layouts that do not inflate:\n" + String.join("\n", failed), failed.isEmpty());
        // A lower count means the folder was wrong or nearly empty, so the test cannot pass having
        // inflated almost nothing.
        assertTrue(count > 270);
    }
}

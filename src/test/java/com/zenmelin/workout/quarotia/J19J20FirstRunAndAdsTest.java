package com.zenmelin.workout.quarotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.google.android.gms.ads.AdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.ui2.Preferences;

/** J19 ads for an unlicensed install and J20 first-run tips, hints and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J19J20FirstRunAndAdsTest {
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    @Test
    public void tipsShowOnceThenTheStartBubbleAndTheBannerStaysEmpty() throws Exception {
        // a new process: the bubble check is a static flag that an earlier test may have cleared
        java.lang.reflect.Field flag = QuarotiaActivity.class.getDeclaredField("showStartIndicator");
        flag.setAccessible(true);
        flag.setBoolean(null, true);
        QuarotiaActivity main = TestApp.startFromLauncher(false);
        BaseScreen tips = BaseScreen.findScreenById(R.layout.layout_info);
        assertNotNull("first-run tips", tips);
        TestApp.screenshot(main, "j20_tips");
        TestApp.tap(main, R.id.ok);
        assertNull(BaseScreen.findScreenById(R.layout.layout_info));

        // J19: unlicensed, so the banner is kept and asked for an ad through the stand-ins
        AdView banner = main.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(0, banner.getChildCount());

        // once the tips were seen, the next refresh of the screen points at the start button
        J4EditTimesTest.edit(main, R.id.config_prepare, R.id.save, 0, 5);
        View bubble = main.findViewById(R.id.start_indicator);
        assertNotNull(bubble);
        TestApp.screenshot(main, "j20_start_bubble");
        TestApp.tap(main, R.id.start);
        assertEquals(View.GONE, bubble.getVisibility());
        assertEquals(1, QuarotiaDatabase.getLevel(31541724));

        // the next start shows no tips
        main.finish();
        main = TestApp.startFromLauncher(false);
        assertNull(BaseScreen.findScreenById(R.layout.layout_info));
        logged.assertNone();
    }

    @Test
    public void detailsHintHidesForGoodAndTheRatePromptFollowsARecord() throws Exception {
        WorkoutTimer.recordingEnabled = false;                     // a new process has recorded nothing
        QuarotiaActivity main = J3RunWorkoutTest.startClassic();
        TestApp.tap(main, R.id.cancel_detail);
        BaseScreen dontShow = BaseScreen.findScreenById(R.layout.layout_dont_show);
        assertNotNull(dontShow);
        assertTrue(dontShow.rootView.findViewById(R.id.ok).performClick());   // checked by default
        TestApp.idle(1000);
        assertEquals(View.GONE, main.findViewById(R.id.detail_menu_layout).getVisibility());
        assertTrue(DefaultRecords.isDefaultStored(1470630010071L));

        // back with no record: no prompt, only the "press again" hint
        main.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        TestApp.idle(2500);

        WorkoutTimer.recordQuarotia();                              // what Well done's OK does
        main.onBackPressed();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(rate);
        assertEquals(main.getString(R.string.rate_this_app), shadowOf(rate).getTitle().toString());
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.idle(500);
        assertEquals(-1, Preferences.system().getOrCreateInt(R.string.rate_this_app, 0));
        assertFalse(WorkoutTimer.recordingEnabled);
        logged.assertNone();
    }
}

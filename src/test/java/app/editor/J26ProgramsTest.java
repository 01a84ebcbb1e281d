package app.editor;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.TestApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J26ProgramsTest {
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    static void dump(View v, String ind) {
        String name = v.getId() > 0 ? safeName(v) : "" + v.getId();
        System.out.println(ind + v.getClass().getSimpleName() + " " + name + " " + v.getVisibility() + " " + (v instanceof TextView ? ((TextView) v).getText() : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }
    static String safeName(View v) { try { return v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { return "#" + v.getId(); } }

    /** The top screen's list, once its background load has posted the rows. */
    static View topScreen(QuarotiaActivity main) {
        ViewGroup container = main.findViewById(R.id.newstyle_container);
        return container.getChildAt(container.getChildCount() - 1);
    }

    static List<String> programNames() {
        List<String> names = new ArrayList<>();
        Cursor c = QuarotiaDatabase.queryRows();
        while (c.moveToNext()) names.add(c.getString(1) + ":" + c.getInt(0) + ":" + c.getInt(2));
        c.close();
        return names;
    }

    static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(30);
            TestApp.idle(300);
        }
    }

    @Test
    public void explore() throws Exception {
        QuarotiaActivity main = TestApp.startFromLauncher(true);
        System.out.println("legacy " + QuarotiaDatabase.legacyMode + " unlocked " + QuarotiaDatabase.featureUnlocked);
        System.out.println("programs at start " + programNames() + " current " + QuarotiaDatabase.getCurrentIndex());
        TestApp.tap(main, R.id.programs);
        settle();
        dump(topScreen(main), "");
        TestApp.screenshot(main, "j26_manager");
        // add
        View add = topScreen(main).findViewById(R.id.add);
        add.performClick();
        settle();
        TestApp.screenshot(main, "j26_add");
        // empty name: back
        topScreen(main).findViewById(R.id.ok).performClick();
        settle();
        System.out.println("after empty " + programNames() + " current " + QuarotiaDatabase.getCurrentIndex());
        topScreen(main).findViewById(R.id.add).performClick();
        settle();
        ((TextView) topScreen(main).findViewById(R.id.textInputEditText)).setText("");
        TextView field = (TextView) ((ViewGroup) topScreen(main).findViewById(R.id.recyclerView)).getChildAt(2).findViewById(R.id.textInputEditText);
        field.setText("Legs");
        topScreen(main).findViewById(R.id.ok).performClick();
        settle();
        System.out.println("after Legs " + programNames() + " current " + QuarotiaDatabase.getCurrentIndex());
        dump(topScreen(main), "");
        TestApp.screenshot(main, "j26_after_add");
        topScreen(main).findViewById(R.id.ok).performClick();
        settle();
        System.out.println("after back " + programNames() + " current " + QuarotiaDatabase.getCurrentIndex() + " name " + QuarotiaDatabase.getSettingText(-1));
        dump(topScreen(main), "");
        TestApp.screenshot(main, "j26_workout");
    }

    static View row(QuarotiaActivity main, String label) {
        ViewGroup list = topScreen(main).findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.label);
            if (tv != null && label.contentEquals(tv.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + label);
    }
}

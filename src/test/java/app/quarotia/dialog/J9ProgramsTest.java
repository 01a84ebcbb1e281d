package app.quarotia.dialog;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
public class J9ProgramsTest {
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();
    private QuarotiaActivity main;

    static void dump(View v, String ind) {
        String name = v.getId() > 0 ? safeName(v) : "" + v.getId();
        System.out.println(ind + v.getClass().getSimpleName() + " " + name + " " + v.getVisibility() + " " + (v instanceof TextView ? ((TextView) v).getText() : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }
    static String safeName(View v) { try { return v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { return "#" + v.getId(); } }

    private View top() {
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

    @Test
    public void explore() throws Exception {
        main = TestApp.startFromLauncher(false);
        View sets = new View(main);
        sets.setId(R.id.quarotia_sets);
        main.click(sets);
        TestApp.idle(500);
        System.out.println("root " + main.findViewById(R.id.container));
        dump(top(), "");
        TestApp.screenshot(main, "j9_list");
        System.out.println("programs " + programNames() + " current " + QuarotiaDatabase.getCurrentIndex() + " legacy " + QuarotiaDatabase.legacyMode + " name " + QuarotiaDatabase.getCurrentSettingName());
        top().findViewById(R.id.add).performClick();
        TestApp.idle(500);
        TestApp.screenshot(main, "j9_add");
        top().findViewById(R.id.ok).performClick();
        TestApp.idle(500);
        System.out.println("error vis " + top().findViewById(R.id.error).getVisibility());
        top().findViewById(R.id.edit).performClick();
        TestApp.idle(500);
        TestApp.screenshot(main, "j9_textinput");
        ((TextView) top().findViewById(R.id.edit)).setText("Arms ");
        top().findViewById(R.id.ok).performClick();
        TestApp.idle(500);
        android.widget.GridView grid = top().findViewById(R.id.gridview);
        System.out.println("grid " + grid.getChildCount() + " adapter " + grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        top().findViewById(R.id.ok).performClick();
        TestApp.idle(500);
        System.out.println("programs " + programNames() + " current " + QuarotiaDatabase.getCurrentIndex() + " name " + QuarotiaDatabase.getCurrentSettingName());
        dump(top(), "");
        TestApp.screenshot(main, "j9_list2");
        ViewGroup rows = top().findViewById(R.id.row_container);
        View arms = rows.getChildAt(0);
        arms.findViewById(R.id.row_more).performClick();
        TestApp.idle(500);
        dump(arms, "");
        TestApp.screenshot(main, "j9_more");
        arms.findViewById(R.id.row_chain).performClick();
        TestApp.idle(500);
        dump(top(), "");
        android.widget.Spinner sp = top().findViewById(R.id.spinner);
        sp.setSelection(1);
        TestApp.idle(100);
        top().findViewById(R.id.ok).performClick();
        TestApp.idle(500);
        System.out.println("chain " + QuarotiaDatabase.resolvePage(QuarotiaDatabase.getCurrentIndex()));
        arms.findViewById(R.id.row_duplicate).performClick();
        TestApp.idle(500);
        dump(top(), "");
        TestApp.screenshot(main, "j9_dup");
        top().findViewById(R.id.ok).performClick();
        TestApp.idle(500);
        System.out.println("programs " + programNames());
        dump(top(), "");
    }
}

/*
 * Builds the list of sounds the picker dialog offers and fills the dialog's row container with
 * them. builtinSounds returns remote entries only when BaseScreen reports the network online;
 * otherwise it shows a toast and returns an empty list. populateRows adds rows in this order: one
 * SoundRow per asset file, one per remote entry, a row at the top for a previously chosen local
 * file, and a placeholder row when the remote list is empty. Each row is appended to the caller's
 * list and its view is inflated into the container, so the dialog can later scan the list for the
 * checked box.
 */
package app.info;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SoundCatalog {
    /**
     * Each element is a two-item array. Index 0 is the path or URL that becomes SoundRow.path and
     * the stored preference value, and index 1 is the label shown in the row. The list is rebuilt
     * on every call, and its order is the order of the remote rows on screen.
     */
    public static final List<String[]> builtinSounds() {
        List<String[]> list = new ArrayList<>();
        // Offline, the caller gets an empty list rather than null. populateRows relies on that
        // empty size to add its placeholder row.
        if (BaseScreen.isNetworkOnline()) {
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Phrase05-1.mp3", "フレーズ05"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Phrase03-1.mp3", "フレーズ03"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Phrase02-1.mp3", "フレーズ02"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Phrase01-1.mp3", "フレーズ01"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Shortbridge20-1.mp3", "ショートブリッジ20"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Shortbridge18-1.mp3", "ショートブリッジ18"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Shortbridge17-1.mp3", "ショートブリッジ17"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Shortbridge15-1.mp3", "ショートブリッジ15"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Shortbridge14-1.mp3", "ショートブリッジ14"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Shortbridge10-1.mp3", "ショートブリッジ10"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Shortbridge01-1.mp3", "ショートブリッジ01"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Accent07-1.mp3", "アクセント07"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Accent01-1.mp3", "アクセント01"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Quiz-Correct_Answer02-1.mp3", "正解02"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Quiz-Question02-1.mp3", "出題02"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Quiz-Results01-1.mp3", "結果発表01"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Countdown05-1.mp3", "カウントダウン05"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Onmtp-Ding02-1.mp3", "チーン02"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Onmtp-Ding01-1.mp3", "チーン01"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Onmtp-Surprise01-1.mp3", "びっくり01"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Onmtp-Impact02-1.mp3", "衝撃02"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Onmtp-Impact01-1.mp3", "衝撃01"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Onmtp-Inspiration02-1.mp3", "ひらめき02"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Onmtp-Pop03-1.mp3", "ポンッ03"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Motion-Pop11-1.mp3", "ポップモーション11"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Doorbell-Melody01-1.mp3", "ドアベル　メロディー01"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Cell_Phone-Ringtone02-1L.mp3", "携帯電話　着信音02"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Cell_Phone-Vibrate01-1L.mp3", "携帯電話　バイブ01"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Telephone-Ringtone01-1L.mp3", "電話　着信01"});
            // The space in this file name is already percent-encoded. SoundDownloadTask hands the
            // string to java.net.URL after only a host replacement, and that class does not encode
            // spaces itself.
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Clock-Alarm%20Dig01-1L.mp3", "時計　アラーム　デジタル01"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Clock-Second_Hand01-1L.mp3", "時計　秒針01"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Bicycle_Horn01-1.mp3", "パフパフラッパ01"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Hurooke01-1.mp3", "風呂桶01"});
            list.add(new String[]{"http://musicisvfr.com/sounds/se/pre/Sys_Set03-click.mp3", "システム音セット03"});
            // Entries from this second host keep their URL in SoundDownloadTask, whose replace
            // only matches the prefix used by the entries above.
            list.add(new String[]{"http://www.kurage-kosho.info/mp3/button72.mp3", "ボタン072"});
            list.add(new String[]{"http://www.kurage-kosho.info/mp3/hand-drum01.mp3", "鼓01"});
            list.add(new String[]{"http://www.kurage-kosho.info/mp3/snare02.mp3", "スネアドラム02"});
            list.add(new String[]{"http://www.kurage-kosho.info/mp3/snare01.mp3", "スネアドラム01"});
            list.add(new String[]{"http://www.kurage-kosho.info/mp3/taiko02.mp3", "和太鼓02"});
            list.add(new String[]{"http://www.kurage-kosho.info/mp3/taiko01.mp3", "和太鼓01"});
            list.add(new String[]{"http://www.kurage-kosho.info/mp3/conga02.mp3", "コンガ02"});
            list.add(new String[]{"http://www.kurage-kosho.info/mp3/conga01.mp3", "コンガ01"});
        } else {
            // populateRows calls this once per dialog build, so each time the dialog opens
            // offline, the toast appears again.
            BaseScreen.showToast(17, R.string.not_connect_to_network);
        }

        return list;
    }

    /**
     * dialog.selectedPath must already be set, because SoundRow.createView and the local-file step
     * below both compare paths against it. rows is only appended to, never cleared, so each call
     * adds a full new set of entries to it.
     */
    public static final void populateRows(SoundPickerDialog dialog, final String rootPath, ViewGroup container, List<SoundRow> rows) {
        final String label = BaseScreen.activity.getString(R.string.sound);
        try {
            final LayoutInflater inflater = BaseScreen.activity.getLayoutInflater();
            List<String[]> builtins = builtinSounds();
            // AssetManager.list can throw IOException. That lands in the empty catch at the end
            // and skips every later step, including the remote and placeholder rows.
            String[] files = BaseScreen.activity.getAssets().list(rootPath);

            for (int i = 0; i < files.length; ++i) {
                String path = rootPath + "/" + files[i];
                // Asset paths are relative to the asset root, in the same form soundFileFor
                // returns as a default, so the default choice matches its row. Labels count from
                // 1: with files of length 3, files[2] gets the label plus "3".
                SoundRow row = new SoundRow(dialog, path, label + (i + 1));
                rows.add(row);
                container.addView(row.createView(inflater, container));
            }

            for (String[] it : builtins) {
                SoundRow row = new SoundRow(dialog, it[0], it[1]);
                rows.add(row);
                View rowView = row.createView(inflater, container);
                container.addView(rowView);
            }

            // a local file chosen earlier goes first
            if (dialog.selectedPath != null && !dialog.selectedPath.startsWith("http") && BaseScreen.fileExists(dialog.selectedPath)) {
                // The startsWith check keeps stored URLs out of this step, and fileExists skips a
                // file that has since been deleted. The row is labelled with the bare file name.
                SoundRow row = new SoundRow(dialog, dialog.selectedPath, new File(dialog.selectedPath).getName());
                rows.add(row);
                View rowView = row.createView(inflater, container);
                // Only the view is inserted at position 0; in rows this entry is still appended
                // last, so list order and screen order differ.
                container.addView(rowView, 0);
            }

            // Offline, builtins is empty and one row flagged unavailable is added. Its path and
            // label are empty strings, and SoundRow.createView turns it into a network notice with
            // a hidden checkbox.
            if (builtins.size() == 0) {
                SoundRow row = new SoundRow(dialog, "", "");
                row.unavailable = true;
                rows.add(row);
                View rowView = row.createView(inflater, container);
                container.addView(rowView);

            }
        } catch (IOException ex) {
        }
    }
}

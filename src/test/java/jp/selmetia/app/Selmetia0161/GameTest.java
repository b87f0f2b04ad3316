/*
 * Plays the sorting-collection game through App's taps and menu choices, checking the screens, the
 * dialogs they raise and the _garbage.plist file that records collected items. Each test starts
 * from a fresh activity whose title screen has been opened from the menu by openTheGame. Tests
 * that need a prior state write the record file with App.write before tapping, and collected()
 * reads it back with PlistParser so counts can be checked after each draw.
 */
package jp.selmetia.app.Selmetia0161;

import android.app.AlertDialog;
import android.media.SoundPool;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;

import jp.selmetia.app.Selmetia0161.Garbage.GameCollectionFragment;
import jp.selmetia.app.Selmetia0161.Garbage.GameCompleteFragment;
import jp.selmetia.app.Selmetia0161.Garbage.GameHowToFragment;
import jp.selmetia.app.Selmetia0161.Garbage.GameItemFragment;
import jp.selmetia.app.Selmetia0161.Garbage.GamePlayFragment;
import jp.selmetia.app.Selmetia0161.Garbage.GameTitleFragment;
import jp.selmetia.app.Selmetia0161.Util.PlistParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * Only the length is used: five draws complete the set and the collection list has five rows.
     */
    private static final String[] NAMES = {"ペットボトル", "空き缶", "ガラスびん", "新聞紙", "段ボール"};
    private MainActivity activity;

    @Before
    public void openTheGame() {
        activity = App.start();
        App.choose(activity, "分別コレクション");
    }

    /**
     * PlistParser gives null if the file cannot be read, so size() on the result would then throw
     * NullPointerException.
     */
    private HashMap collected() throws Exception {
        return (HashMap) new PlistParser().parse(new FileInputStream(activity.getFilesDir() + "/_garbage.plist"));
    }

    @Test
    public void titleShowsItsNameAndEachButtonOpensOneModal() {
        assertTrue(App.main(activity) instanceof GameTitleFragment);
        assertEquals("分別コレクション", App.text(activity, R.id.title_label));

        // Two clicks with no idle between them fall inside the 500 ms tap lock, so only one
        // collection modal should open; a single back press returning to the title shows that no
        // second one was stacked.
        View button = App.find(activity, R.id.button02);
        button.performClick();
        button.performClick();
        App.idle();
        assertTrue(App.top(activity) instanceof GameCollectionFragment);
        activity.onBackPressed();
        App.idle();
        assertTrue(App.top(activity) instanceof GameTitleFragment);
        // soundPool is private to the activity, so it is read by reflection; the shadow records
        // each path played, here the button sound under the files dir.
        SoundPool sounds = ReflectionHelpers.getField(activity, "soundPool");
        assertTrue(shadowOf(sounds).wasPathPlayed(activity.getFilesDir() + "/content/sound/button.wav"));
        App.choose(activity, "トップ");
        assertEquals("トップ", App.text(activity, R.id.title_label));
    }

    @Test
    public void playDrawsEachItemOnceAndTheLastCompletesTheSet() throws Exception {
        App.tap(activity, R.id.button01);
        assertTrue(App.top(activity) instanceof GamePlayFragment);
        HashSet<String> names = new HashSet<String>();
        for (int draw = 1; draw <= NAMES.length; draw++) {
            App.tap(activity, R.id.button01);
            assertTrue(App.top(activity) instanceof GameItemFragment);
            // Each draw adds exactly one new key, so after draw 3, for example, the record holds
            // three entries.
            assertEquals(draw, collected().size());
            names.add(App.text(activity, R.id.recycle_name_label));
            assertEquals("新しいアイテムを手に入れました！", shadowOf(App.dialog()).getMessage().toString());
            // On the fifth draw the set is complete: button06 hides and the back key locks, so the
            // loop stops dismissing and closing there.
            boolean last = draw == NAMES.length;
            assertEquals(last ? View.INVISIBLE : View.VISIBLE, App.find(activity, R.id.button06).getVisibility());
            assertEquals(last, activity.back_locked);
            if (!last) {
                App.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                App.tap(activity, R.id.button06);
            }
        }
        assertEquals(NAMES.length, names.size());

        // Until OK and 2 s after it, the back key does nothing; then the completion screen opens.
        App.dialog().onBackPressed();
        // The dialog ignores its own back press and stays showing.
        assertTrue(App.dialog().isShowing());
        activity.onBackPressed();
        App.idle();
        assertTrue(App.top(activity) instanceof GameItemFragment);
        App.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        // One idle after OK (one second) leaves the lock in place; the second idle passes the
        // two-second mark, releases it and shows the completion screen.
        assertTrue(activity.back_locked);
        App.idle();
        assertFalse(activity.back_locked);
        assertTrue(App.top(activity) instanceof GameCompleteFragment);

        // The completion leads to the collection, opened by a new title screen.
        App.tap(activity, R.id.button01);
        assertTrue(App.main(activity) instanceof GameTitleFragment);
        assertTrue(App.top(activity) instanceof GameCollectionFragment);
        // The flag that made the new title open its collection is cleared once used, so a later
        // title starts plain.
        assertFalse(activity.openCollection);
    }

    @Test
    public void playWithTheSetCompleteShowsTheCompletion() throws Exception {
        // Five recorded keys make the set complete, so the first play tap leads straight to the
        // completion screen and the record stays at five entries.
        App.write(activity, "_garbage.plist", "<dict><key>1001</key><string>1</string><key>1002</key><string>1</string>"
                + "<key>1003</key><string>1</string><key>2001</key><string>1</string><key>2002</key><string>1</string></dict>");
        App.tap(activity, R.id.button01);
        App.tap(activity, R.id.button01);
        assertTrue(App.top(activity) instanceof GameCompleteFragment);
        assertEquals(5, collected().size());
        App.tap(activity, R.id.button06);
        assertTrue(App.top(activity) instanceof GameTitleFragment);
    }

    @Test
    public void collectionOpensCollectedItemsOnly() throws Exception {
        App.write(activity, "_garbage.plist", "<dict><key>2002</key><string>1</string></dict>");
        App.tap(activity, R.id.button02);

        ListView list = App.find(activity, R.id.collection_list_view);
        assertEquals(NAMES.length, list.getCount());
        // An item not yet collected shows the placeholder name and unknown.png and its row cannot
        // be tapped; row 0 is such a row here.
        assertEquals("？？？", App.text(activity, R.id.subject_label));
        assertTrue(App.icon(list.getChildAt(0)).endsWith("image/unknown.png"));
        assertFalse(list.getAdapter().isEnabled(0));
        // Row 4 is built through the adapter rather than read from the ListView's children, since
        // it may lie beyond the drawn rows; with only key 2002 written, it is the one collected
        // row.
        View item = App.row(activity, R.id.collection_list_view, 4);
        assertTrue(App.icon(item).endsWith("image/rl2_2.png"));
        assertTrue(list.getAdapter().isEnabled(4));

        AlertDialog before = App.dialog();
        App.tapRow(activity, R.id.collection_list_view, 4);
        assertTrue(App.top(activity) instanceof GameItemFragment);
        assertEquals("段ボール", App.text(activity, R.id.recycle_name_label));
        assertEquals("たたんでひもでしばり、古紙の日に出します。", App.text(activity, R.id.recycle_text_view));
        // Opening an item from the collection raises no new dialog, unlike a draw, so the latest
        // dialog is still the earlier one.
        assertSame(before, App.dialog());
        App.tap(activity, R.id.button06);
        assertTrue(App.top(activity) instanceof GameCollectionFragment);
    }

    @Test
    public void howToShowsTheRulesAndCloses() {
        App.tap(activity, R.id.button03);
        assertTrue(App.top(activity) instanceof GameHowToFragment);
        assertTrue(App.text(activity, R.id.text_view).startsWith("遊び方"));
        // The how-to modal removes its first button from the layout (GONE), leaving the close
        // button.
        assertEquals(View.GONE, App.find(activity, R.id.button01).getVisibility());
        App.tap(activity, R.id.button06);
        assertTrue(App.top(activity) instanceof GameTitleFragment);
    }
}

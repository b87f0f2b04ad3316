/*
 * Starts the app under Robolectric and checks the opening screen: the top fragment is shown with
 * its title, the news list holds the bundled entries with their text and date, and the activity is
 * not locked.
 */
package jp.selmetia.app.Selmetia0161;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.selmetia.app.Selmetia0161.Top.TopFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsTheFirstMenuEntryWithTheBundledNews() {
        MainActivity activity = App.start();

        assertTrue(App.main(activity) instanceof TopFragment);
        assertEquals("トップ", App.text(activity, R.id.title_label));
        ListView news = App.find(activity, R.id.news_list_view);
        // getChildCount counts only the rows the ListView has laid out, so all three entries must
        // fit on screen.
        assertEquals(3, news.getChildCount());
        assertEquals("アプリを公開しました", ((TextView) news.getChildAt(0).findViewById(R.id.text_label)).getText().toString());
        assertEquals("2026.12.10", ((TextView) news.getChildAt(0).findViewById(R.id.date_label)).getText().toString());
        // Nothing is read yet, so every article carries the new mark.
        assertTrue(App.icon(news.getChildAt(2)).endsWith("image/new.png"));
        assertFalse(activity.locked);
    }
}

package jp.selmetia.app.Selmetia0161;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user does: starts MainActivity, taps, chooses menu entries, reads screens.
 */
public class App {
    public static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Runs what is due in the next second: transactions, animations, 500 ms tap locks. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The screen on top: the last visible modal, or the main screen. */
    public static View screen(MainActivity activity) {
        ViewGroup modals = (ViewGroup) activity.findViewById(R.id.modal_container);
        for (int i = modals.getChildCount() - 1; i >= 0; i--) {
            if (modals.getChildAt(i).getVisibility() == View.VISIBLE) return modals.getChildAt(i);
        }
        return activity.mainContainer.getChildAt(0);
    }

    public static Fragment main(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(activity.mainContainer.getId());
    }

    /** The fragment of the screen on top. */
    public static Fragment top(MainActivity activity) {
        View screen = screen(activity);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.getView() == screen) return fragment;
        }
        return null;
    }

    public static <T extends View> T find(MainActivity activity, int id) {
        T view = (T) screen(activity).findViewById(id);
        assertNotNull(view);
        return view;
    }

    public static String text(MainActivity activity, int id) {
        return ((TextView) find(activity, id)).getText().toString();
    }

    public static void tap(MainActivity activity, int id) {
        find(activity, id).performClick();
        idle();
    }

    /** Opens the menu with the screen's menu button and chooses the entry of that name. */
    public static void choose(MainActivity activity, String name) {
        tap(activity, R.id.menu_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int index = Arrays.asList(shadowOf(dialog).getItems()).indexOf(name);
        shadowOf(dialog).clickOnItem(index);
        idle();
    }

    public static void tapRow(MainActivity activity, int listId, int position) {
        ListView list = find(activity, listId);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        idle();
    }

    /** A row of the list as it is drawn. */
    public static View row(MainActivity activity, int listId, int position) {
        ListView list = find(activity, listId);
        return list.getAdapter().getView(position, null, list);
    }

    /** The file an icon of the row was decoded from, or null when it shows none. */
    public static String icon(View row) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) row.findViewById(R.id.icon_image_view)).getDrawable();
        return drawable == null || drawable.getBitmap() == null ? null : shadowOf(drawable.getBitmap()).getCreatedFromPath();
    }

    public static void write(MainActivity activity, String path, String plist) throws Exception {
        FileOutputStream out = new FileOutputStream(activity.getFilesDir() + "/" + path);
        out.write(("<plist version=\"1.0\">" + plist + "</plist>").getBytes("UTF-8"));
        out.close();
    }

    public static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}

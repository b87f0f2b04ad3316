/*
 * Hosts every screen. On creation it copies the bundled asset folder into the files dir, records
 * each file under a content key in fileNames and loads sounds into a SoundPool. It then starts on
 * the first menu entry once the main container has a size. Main screens replace each other in
 * mainContainer through changeMainFragment, driven by the "data:menu" plist, which is re-read on
 * each call. Modals are kept in a list used as a stack in modal_container, and the screen under a
 * new top is hidden. Screens call back through public fields and methods such as decodeFile,
 * soundPlay, addModal, removeModal and onFragmentChanged.
 */
package jp.selmetia.app.Selmetia0161;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0161.Garbage.GameTitleFragment;
import jp.selmetia.app.Selmetia0161.Generic.ArticleFragment;
import jp.selmetia.app.Selmetia0161.Generic.PresentFragment;
import jp.selmetia.app.Selmetia0161.Generic.StampBookFragment;
import jp.selmetia.app.Selmetia0161.Generic.WebViewFragment;
import jp.selmetia.app.Selmetia0161.Global.RallyFragment;
import jp.selmetia.app.Selmetia0161.Top.TopFragment;
import jp.selmetia.app.Selmetia0161.Util.PlistParser;

/**
 * The only activity. It installs the bundled content into the files dir, shows the screen of the
 * chosen menu entry in mainContainer, and stacks modal screens above it.
 */
public class MainActivity extends FragmentActivity {
    /**
     * Its width is the base of every screen's scale factor, width / 320.
     */
    public FrameLayout mainContainer;
    public View loading;
    /**
     * Content key ("data:menu", "image:news/1", ...) to its file, relative to getFilesDir().
     */
    public HashMap<String, String> fileNames = new HashMap<String, String>();
    /**
     * Code of the current main screen; TopFragment takes its title from the menu entry with this
     * code.
     */
    public String viewCode;
    /**
     * Code of the last main screen shown; GameCompleteFragment returns to it.
     */
    public String menuCode = "";
    /**
     * True while a main screen is changing; the new screen clears it with onFragmentChanged().
     */
    public boolean locked = false;
    /**
     * While true, back presses are ignored.
     */
    public boolean back_locked = false;
    /**
     * Set by GameCompleteFragment's collection button just before it changes the main screen.
     */
    public boolean openCollection = false;

    /**
     * Modals from bottom to top; the last one is the visible screen.
     */
    private ArrayList<Fragment> modals = new ArrayList<Fragment>();
    private SoundPool soundPool;
    /**
     * Keyed by content key, such as "sound:button"; the values are SoundPool sound ids.
     */
    private HashMap<String, Integer> sounds = new HashMap<String, Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainContainer = (FrameLayout) findViewById(R.id.main_container);
        loading = findViewById(R.id.loading);
        // Created before install, which loads each sound file into it; at most two sounds play at
        // once.
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);

        try {
            // Runs on every creation and overwrites the installed copies with the assets.
            install("content");
            // Created as an empty plist array only when absent, so read marks persist across
            // launches.
            if (!getFileStreamPath("read.plist").exists()) {
                FileOutputStream fos = openFileOutput("read.plist", MODE_PRIVATE);
                fos.write("<plist version=\"1.0\">\n<array>\n</array>\n</plist>".getBytes());
                fos.close();
            }
        } catch (IOException e) {
            // A failure is only logged; files installed before it keep their keys.
            log("install failed: " + e);
        }

        // Every screen scales itself by mainContainer's width, so the first one is created only
        // once the container is laid out.
        mainContainer.post(new Runnable() {
            @Override
            public void run() {
                // The first menu entry is the start screen.
                changeMainFragment(menu().get(0).get("code"));
            }
        });
    }

    /**
     * Copies an asset file, or every file under an asset folder, into the files dir and maps its
     * key, "content/image/news/1.png" giving "image:news/1".
     */
    private void install(String path) throws IOException {
        // list returns no names for a file, so an empty result is taken as a file to copy.
        String[] names = getAssets().list(path);
        if (names.length > 0) {
            for (String name : names) {
                install(path + "/" + name);
            }
            return;
        }
        File file = new File(getFilesDir(), path);
        // Creates the matching folders under the files dir.
        file.getParentFile().mkdirs();
        InputStream in = getAssets().open(path);
        FileOutputStream out = new FileOutputStream(file);
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        out.close();
        in.close();

        // Drops the top folder and the extension, so "content/image/news/1.png" gives
        // "image/news/1". Only the first slash then becomes a colon, so subfolders stay in the
        // key.
        String name = path.substring(path.indexOf('/') + 1, path.lastIndexOf('.'));
        String key = name.replaceFirst("/", ":");
        fileNames.put(key, path);
        if (key.startsWith("sound:")) {
            // The returned id is what soundPlay later plays.
            sounds.put(key, soundPool.load(file.getPath(), 1));
        }
    }

    /**
     * Parsed anew on each call; a missing menu file gives an empty list.
     */
    private ArrayList<HashMap<String, String>> menu() {
        try {
            return (ArrayList<HashMap<String, String>>) new PlistParser().parse(new FileInputStream(getFilesDir() + "/" + fileNames.get("data:menu")));
        } catch (FileNotFoundException e) {
            return new ArrayList<HashMap<String, String>>();
        }
    }

    public Bitmap decodeFile(String key) {
        // BitmapFactory returns null when the file cannot be decoded, and the image views then
        // show nothing.
        return BitmapFactory.decodeFile(getFilesDir() + "/" + fileNames.get(key));
    }

    public void showMenu() {
        // The same list supplies both the names and the tapped index, so which maps to the entry
        // shown.
        final ArrayList<HashMap<String, String>> menu = menu();
        String[] names = new String[menu.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = menu.get(i).get("name");
        }
        new AlertDialog.Builder(this)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changeMainFragment(menu.get(which).get("code"));
                    }
                })
                .show();
    }

    /**
     * Closes every modal and shows the screen of the menu entry with this code as the main
     * screen; a "web" entry opens its url in a browser modal instead.
     */
    public void changeMainFragment(String code) {
        HashMap<String, String> entry = null;
        // If codes repeat, the last matching entry wins.
        for (HashMap<String, String> item : menu()) {
            if (item.get("code").equals(code)) {
                entry = item;
            }
        }
        // An unknown code changes nothing and leaves any modals open.
        if (entry == null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Removed in the same transaction that installs the new screen.
        for (Fragment modal : modals) {
            transaction.remove(modal);
        }
        modals.clear();

        Fragment fragment;
        switch (entry.get("type")) {
            case "web":
                // With the modals cleared, topFragment is the current main screen; the browser
                // modal then opens over it without changing menuCode, viewCode or locked.
                transaction.show(topFragment()).commit();
                Bundle args = new Bundle();
                args.putString("url", entry.get("url"));
                fragment = new WebViewFragment();
                fragment.setArguments(args);
                addModal(fragment);
                return;
            case "top":
                fragment = new TopFragment();
                break;
            case "article":
                fragment = new ArticleFragment();
                break;
            case "present":
                fragment = new PresentFragment();
                break;
            case "stampBook":
                fragment = new StampBookFragment();
                break;
            case "rally":
                fragment = new RallyFragment();
                break;
            default:
                // Every other type shows the game title.
                fragment = new GameTitleFragment();
        }
        menuCode = code;
        viewCode = code;
        // Cleared when the new screen calls onFragmentChanged; TopFragment ignores row taps until
        // then.
        locked = true;
        // No transition is set, so the screens' onCreateAnimation falls back to the default.
        transaction.replace(mainContainer.getId(), fragment).commit();
    }

    public void onFragmentChanged() {
        locked = false;
    }

    private Fragment topFragment() {
        if (modals.isEmpty()) {
            // With no modal open, this is the fragment currently in the main container.
            return getSupportFragmentManager().findFragmentById(mainContainer.getId());
        }
        return modals.get(modals.size() - 1);
    }

    /**
     * Opens a fragment over the main screen and hides the screen beneath it.
     */
    public void addModal(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Hidden under the open transition, so the screen beneath slides out to the left and a
        // TopFragment receives onHiddenChanged.
        transaction.hide(topFragment());
        transaction.add(R.id.modal_container, fragment);
        transaction.commit();
        // Appended after topFragment was read, so the fragment hidden is the previous top.
        modals.add(fragment);
    }

    public void removeModal(Fragment fragment) {
        // Measured before removal: with modals [A, B], removing B shows A again, while removing A
        // leaves B visible and shows nothing.
        boolean onTop = modals.indexOf(fragment) == modals.size() - 1;
        modals.remove(fragment);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        transaction.remove(fragment);
        if (onTop) {
            transaction.show(topFragment());
        }
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        if (back_locked) {
            return;
        }
        // With no modal, back goes to the default handling; a browser modal goes back in its own
        // history instead of closing.
        if (modals.isEmpty()) {
            super.onBackPressed();
        } else if (topFragment() instanceof WebViewFragment) {
            ((WebViewFragment) topFragment()).goBack();
        } else {
            removeModal(topFragment());
        }
    }

    public void soundPlay(String name) {
        // Callers pass names without the prefix, so "button" plays "sound:button"; an unknown name
        // plays nothing.
        Integer sound = sounds.get("sound:" + name);
        if (sound != null) {
            // Full volume on both channels, lowest priority, no loop, normal rate.
            soundPool.play(sound, 1, 1, 0, 0, 1);
        }
    }

    public void log(String event) {
        Log.i("Selmetia0161", event);
    }

    /**
     * Size of the default display in pixels, as reported by the window manager.
     */
    public Point getDisplaySize() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }
}

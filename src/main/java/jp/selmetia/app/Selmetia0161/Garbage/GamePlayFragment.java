/*
 * Draws a random uncollected item on each tap of the action button and saves the enlarged
 * collected set before the item modal opens. The static loaders items and collected are shared
 * with GameCollectionFragment. items maps each tag to that item's data, while collected is keyed
 * by the same tags as strings, so membership is tested with String.valueOf(tag).
 */
package jp.selmetia.app.Selmetia0161.Garbage;

import android.os.Bundle;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Random;

import jp.selmetia.app.Selmetia0161.MainActivity;
import jp.selmetia.app.Selmetia0161.R;
import jp.selmetia.app.Selmetia0161.Util.PlistParser;
import jp.selmetia.app.Selmetia0161.Util.PlistWriter;

/**
 * Modal of the game's play: its button draws one item not yet collected, records it in
 * _garbage.plist and shows it in GameItemFragment.
 */
public class GamePlayFragment extends GameModalFragment {
    @Override
    int text() {
        return R.string.ゲームのプレイ;
    }

    @Override
    String actionImage() {
        return "image:b01";
    }

    @Override
    void onButton(int id) {
        // Only button01 draws; the close button goes to the base handler, which removes this
        // modal.
        if (id != R.id.button01) {
            super.onButton(id);
            return;
        }
        // Read from file on each draw, so earlier draws are counted.
        HashMap<String, Object> collected = collected(mainActivity);
        ArrayList<Integer> rest = new ArrayList<Integer>();
        for (Integer tag : items(mainActivity).keySet()) {
            if (collected.get(String.valueOf(tag)) == null) rest.add(tag);
        }
        // If every tag is already collected, or no items loaded at all, the complete modal opens
        // instead of a draw.
        if (rest.isEmpty()) {
            mainActivity.addModal(new GameCompleteFragment());
            return;
        }
        // Each remaining tag is equally likely.
        int tag = rest.get(new Random().nextInt(rest.size()));
        // Only the key's presence matters to readers, which test for non-null.
        collected.put(String.valueOf(tag), "1");
        // Written before the item modal opens, so the draw is kept even if that modal is closed at
        // once.
        new PlistWriter().write(mainActivity, collected, "_garbage.plist");

        Bundle args = new Bundle();
        args.putInt("tag", tag);
        // The draw of the last missing item completes the set.
        args.putInt("action", rest.size() == 1 ? 2 : 1);
        GameItemFragment fragment = new GameItemFragment();
        fragment.setArguments(args);
        mainActivity.addModal(fragment);
    }

    /**
     * Every item of "data:game_parameter" in order, by its tag: gID * 1000 + its 1-based number.
     */
    static LinkedHashMap<Integer, HashMap<String, String>> items(MainActivity mainActivity) {
        LinkedHashMap<Integer, HashMap<String, String>> items = new LinkedHashMap<Integer, HashMap<String, String>>();
        try {
            // A missing parameter file leaves the map empty; the plist's "garbage" array holds
            // groups, each with a string gID and an items array.
            HashMap<String, Object> dict = (HashMap<String, Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + mainActivity.fileNames.get("data:game_parameter")));
            for (Object group : (ArrayList<Object>) dict.get("garbage")) {
                int gID = Integer.parseInt((String) ((HashMap<String, Object>) group).get("gID"));
                ArrayList<Object> list = (ArrayList<Object>) ((HashMap<String, Object>) group).get("items");
                for (int i = 0; i < list.size(); i++) {
                    // Example: gID 3, third item (i = 2) gives 3003. Division and remainder by
                    // 1000 in GameCollectionFragment recover group and number only while a group
                    // has at most 999 items.
                    items.put(gID * 1000 + i + 1, (HashMap<String, String>) list.get(i));
                }
            }
        } catch (FileNotFoundException e) {
        }
        return items;
    }

    /**
     * The tags collected so far, as keys of _garbage.plist.
     */
    static HashMap<String, Object> collected(MainActivity mainActivity) {
        try {
            // Read from the app's private files, where PlistWriter saves it.
            return (HashMap<String, Object>) new PlistParser().parse(mainActivity.openFileInput("_garbage.plist"));
        } catch (FileNotFoundException e) {
            // No file yet means nothing has been collected.
            return new HashMap<String, Object>();
        }
    }
}

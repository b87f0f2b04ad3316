/*
 * Builds a modal that lists every game item in data order, reading the item table and the
 * collected set once when the view is created. The adapter uses the collected set to decide, row
 * by row, whether to show the real image and name or a placeholder. Its isEnabled result also
 * gates taps, so only collected rows open GameItemFragment with the row's tag. The view comes from
 * its own layout, but reuses the base class's factor, scale and setButton for the toolbar and the
 * close button.
 */
package jp.selmetia.app.Selmetia0161.Garbage;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0161.R;

/**
 * Modal listing every item of the game. A collected one shows its image and name and opens
 * GameItemFragment; one not yet collected shows a placeholder and does not open.
 */
public class GameCollectionFragment extends GameModalFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_collection, container, false);
        // Set before scale and setButton, which both read factor; a 640-pixel-wide container gives
        // 2.
        factor = mainActivity.mainContainer.getWidth() / 320f;

        scale(view.findViewById(R.id.toolbar));
        ((ImageView) view.findViewById(R.id.title_image_view)).setImageBitmap(mainActivity.decodeFile("image:r_collection_title"));
        // The close button goes through the base onButton, which removes this modal.
        setButton(view, R.id.button06, "image:b07");

        // Both maps are loaded once here, so each row's state is the one read from file when this
        // view was created.
        final HashMap<Integer, HashMap<String, String>> items = GamePlayFragment.items(mainActivity);
        final HashMap<String, Object> collected = GamePlayFragment.collected(mainActivity);
        ListView listView = (ListView) view.findViewById(R.id.collection_list_view);
        // Backed by the tags in the items map's insertion order; resource id 0 goes unused because
        // getView inflates its own row.
        listView.setAdapter(new ArrayAdapter<Integer>(mainActivity, 0, new ArrayList<Integer>(items.keySet())) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = mainActivity.getLayoutInflater().inflate(R.layout.stamp_cell, null);
                    // Rows are 44 design pixels high, 88 at factor 2; the inflate above has no
                    // parent, so the row needs list layout params set by hand.
                    convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (44 * factor)));
                    TextView dateLabel = (TextView) convertView.findViewById(R.id.date_label);
                    // Text sizes are scaled only when a row is first inflated, so a recycled row
                    // is not scaled a second time.
                    dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateLabel.getTextSize() * factor);
                    TextView subjectLabel = (TextView) convertView.findViewById(R.id.subject_label);
                    subjectLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, subjectLabel.getTextSize() * factor);
                    subjectLabel.setEllipsize(TextUtils.TruncateAt.END);
                }
                // A tag splits back into group and number for the image key: tag 2003 gives
                // "image:rl2_3".
                int tag = getItem(position);
                // Uses the adapter's own isEnabled, so what a row shows and whether it can be
                // tapped follow the same test.
                boolean got = isEnabled(position);
                ((TextView) convertView.findViewById(R.id.date_label)).setText("No." + (position + 1));
                ((TextView) convertView.findViewById(R.id.subject_label)).setText(got ? items.get(tag).get("name") : "？？？");
                ((ImageView) convertView.findViewById(R.id.icon_image_view)).setImageBitmap(mainActivity.decodeFile(
                        got ? String.format("image:rl%d_%d", tag / 1000, tag % 1000) : "image:unknown"));
                return convertView;
            }

            @Override
            public boolean isEnabled(int position) {
                // Collected keys are the tags as strings; ListView delivers no clicks for rows
                // reported disabled here.
                return collected.get(String.valueOf(getItem(position))) != null;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Bundle args = new Bundle();
                // The adapter item is the tag Integer, passed on as GameItemFragment's "tag"
                // argument.
                args.putInt("tag", (Integer) parent.getItemAtPosition(position));
                GameItemFragment fragment = new GameItemFragment();
                fragment.setArguments(args);
                mainActivity.addModal(fragment);
            }
        });
        return view;
    }
}

/*
 * Builds the news list screen each time it is created. It scales its views by the main container's
 * width against a 320-pixel design, titles itself from the menu entry matching the activity's
 * viewCode and lists "data:news" through an adapter. Each row's new mark depends on the read list,
 * which setNew reloads from read.plist and pushes to the list, both on creation and whenever the
 * screen shows again after a modal. A tapped row opens ArticleFragment as a modal. That tap is
 * guarded by this screen's 500 ms tap lock and by the activity's screen-change lock, which this
 * screen clears once its view is built.
 */
package jp.selmetia.app.Selmetia0161.Top;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0161.Generic.ArticleFragment;
import jp.selmetia.app.Selmetia0161.MainActivity;
import jp.selmetia.app.Selmetia0161.R;
import jp.selmetia.app.Selmetia0161.Util.PlistParser;

/**
 * Main screen of the "top" and "news" menu entries: the articles of "data:news", each marked new
 * until its "news:itemID" key is in read.plist. A tap opens the article over this screen.
 */
public class TopFragment extends Fragment implements View.OnTouchListener {
    private MainActivity mainActivity;
    /**
     * Set for 500 ms after a menu or row tap; shared by both, so one blocks the other.
     */
    private boolean locked = false;
    private int width;
    private float factor;
    /**
     * Contents of read.plist, holding "news:itemID" strings for articles already read.
     */
    private ArrayList<Object> read = new ArrayList<Object>();
    /**
     * Built in onCreateView; setNew redraws the rows through it.
     */
    private ArrayAdapter<Object> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top, container, false);

        width = mainActivity.mainContainer.getWidth();
        // Sizes are for a 320-pixel-wide design, as on every screen.
        factor = width / 320f;

        FrameLayout toolbar = (FrameLayout) view.findViewById(R.id.toolbar);
        // The toolbar gets LinearLayout params, keeping its width and scaling its height, to suit
        // a LinearLayout parent.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int) (toolbar.getLayoutParams().height * factor)));
        TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);
        // Hidden but still taking its space, since a main screen has nothing to go back to.
        view.findViewById(R.id.back_button).setVisibility(View.INVISIBLE);

        ImageButton menuButton = (ImageButton) view.findViewById(R.id.menu_button);
        // SRC_IN draws the icon's shape in a single green; onTouch restores this same tint after a
        // press.
        menuButton.setColorFilter(0xFF11A687, PorterDuff.Mode.SRC_IN);
        // Width is scaled; height fills the toolbar.
        menuButton.setLayoutParams(new FrameLayout.LayoutParams((int) (menuButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
        // Only horizontal padding is scaled; vertical padding is zeroed.
        menuButton.setPadding((int) (menuButton.getPaddingLeft() * factor), 0, (int) (menuButton.getPaddingRight() * factor), 0);
        menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));
        menuButton.setOnTouchListener(this);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounced the same way as row taps.
                if (locked) return;
                setLock();
                mainActivity.showMenu();
            }
        });

        HashMap<String, String> fileNames = mainActivity.fileNames;
        try {
            ArrayList<Object> menuList = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
            for (int i = 0; i < menuList.size(); i++) {
                // If no entry matches, the title keeps its layout text; if several match, the last
                // one wins.
                if (((HashMap<String, String>) menuList.get(i)).get("code").equals(mainActivity.viewCode)) {
                    titleLabel.setText(((HashMap<String, String>) menuList.get(i)).get("name"));
                }
            }

            // The parsed array backs the adapter directly, in plist order.
            ArrayList<Object> news = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:news")));
            // Resource id 0 is unused, because getView builds every row itself.
            adapter = new ArrayAdapter<Object>(mainActivity, 0, news) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = mainActivity.getLayoutInflater().inflate(R.layout.item_cell, null);
                        // Row width is the container width; height is 44 design pixels.
                        convertView.setLayoutParams(new AbsListView.LayoutParams(width, (int) (44 * factor)));
                        TextView dateLabel = (TextView) convertView.findViewById(R.id.date_label);
                        // Scaled only when inflated, so recycled rows keep their size.
                        dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateLabel.getTextSize() * factor);
                        TextView textLabel = (TextView) convertView.findViewById(R.id.text_label);
                        textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLabel.getTextSize() * factor);
                        textLabel.setEllipsize(TextUtils.TruncateAt.END);
                    }
                    // Example: an article with itemID "12" loses its new mark once read holds
                    // "news:12". The null bitmap set for read articles also clears any mark left
                    // on a reused row.
                    HashMap<String, String> article = (HashMap<String, String>) getItem(position);
                    ((TextView) convertView.findViewById(R.id.date_label)).setText(article.get("date"));
                    ((TextView) convertView.findViewById(R.id.text_label)).setText(article.get("subject"));
                    ((ImageView) convertView.findViewById(R.id.icon_image_view)).setImageBitmap(
                            read.contains("news:" + article.get("itemID")) ? null : mainActivity.decodeFile("image:new"));
                    return convertView;
                }
            };
            ListView listView = (ListView) view.findViewById(R.id.news_list_view);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Ignored while a main screen change is still pending in the activity, or
                    // within 500 ms of a tap.
                    if (locked || mainActivity.locked) return;
                    setLock();
                    Bundle args = new Bundle();
                    // The article map goes across as a serializable argument, since HashMap is
                    // Serializable.
                    args.putSerializable("article", (HashMap<String, String>) parent.getItemAtPosition(position));
                    args.putBoolean("pushed", true);
                    // The "news" code is passed whichever menu entry is showing this screen.
                    args.putString("viewCode", "news");
                    ArticleFragment fragment = new ArticleFragment();
                    fragment.setArguments(args);
                    mainActivity.addModal(fragment);
                }
            });
            // Runs after the adapter exists, since setNew notifies it.
            setNew();
        } catch (FileNotFoundException e) {
        }

        // Reached even when a data file is missing, so the activity's lock is still cleared.
        mainActivity.onFragmentChanged();
        return view;
    }

    /**
     * Reads read.plist again and redraws the new marks.
     */
    public void setNew() {
        try {
            // If the file is missing, the previous read list stays.
            read = (ArrayList<Object>) new PlistParser().parse(mainActivity.openFileInput("read.plist"));
        } catch (FileNotFoundException e) {
        }
        // Redraws the visible rows so their marks follow the new list.
        adapter.notifyDataSetChanged();
    }

    // An article opened from the "news" entry does not call setNew, so the marks are redrawn
    // whenever this screen shows again.
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // removeModal shows this screen again when the modal directly above it closes.
        if (!hidden) setNew();
    }

    private void setLock() {
        // Cleared by a reset posted 500 ms later on this thread.
        locked = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                locked = false;
            }
        }, 500);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            // Hidden by addModal's open transaction, this screen slides out to the left; shown
            // again by removeModal's close transaction, it slides in from the left.
            return AnimationUtils.loadAnimation(getActivity(), enter ? R.anim.slide_in_right : R.anim.slide_out_left);
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            return AnimationUtils.loadAnimation(getActivity(), enter ? R.anim.slide_in_left : R.anim.slide_out_right);
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Every view-building step uses this reference.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Lifting restores the green tint rather than clearing it, so the icon keeps its colour;
        // other actions leave the current filter.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) v).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            ((ImageView) v).setColorFilter(0xFF11A687, PorterDuff.Mode.SRC_IN);
        }
        // Returning false lets the click listener still run.
        return false;
    }
}

/*
 * Shows a stamp-rally checklist, with one row per checkpoint of an article, each marked as stamped
 * or not. onCreateView takes the article from the fragment arguments when pushed, or otherwise
 * parses the plist named for mainActivity.viewCode. It then reads "_rally.plist" and checks the
 * SHA-1 token derived for each checkpoint against the keys of that file's "stamp" map. Every size
 * defined for a 320-unit-wide design is multiplied by factor, which is the container width divided
 * by 320. onAttach must run before onCreateView, because it sets mainActivity, which is read
 * throughout, and button taps share a 500 ms lock against repeated presses.
 */
package jp.selmetia.app.Selmetia0161.Generic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0161.MainActivity;
import jp.selmetia.app.Selmetia0161.R;
import jp.selmetia.app.Selmetia0161.Util.PlistParser;

public class StampBookFragment extends Fragment implements View.OnTouchListener {
    /**
     * Holds one HashMap<String, String> per checkpoint, with keys "name", "point" and "checked"
     * ("1" or "0"), in the order of the article's lines; it backs the list adapter.
     */
    private ArrayList<Object> stampArray;
    private MainActivity mainActivity;
    private HashMap<String, String> fileNames;
    private HashMap<String, String> article;
    private String viewCode;
    private int width;
    private int height;
    /**
     * Scale from the 320-unit design width to pixels: a 1080 px container gives 3.375, so a
     * 44-unit row becomes 148 px after the int cast.
     */
    private float factor;
    /**
     * Set by setLock and cleared 500 ms later; while it is true, the menu and back click listeners
     * return at once.
     */
    private boolean locked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_stamp_book, container, false);
        final Fragment fragment = this;

        // The container must already be laid out; before layout its width is 0, which makes factor
        // 0 and shrinks every scaled size to 0.
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        factor = width / 320f;
        TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
        // Each size is read back from the XML value and multiplied by factor once, here in
        // onCreateView.
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                titleLabel.getTextSize() * factor);
        TextView leadTextView = (TextView) view.findViewById(R.id.lead_text_view);
        leadTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                leadTextView.getTextSize() * factor);
        LinearLayout.LayoutParams leadLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        leadLayoutParams.gravity = Gravity.CENTER;
        // The new params replace the XML ones: they keep each margin scaled by factor and centre
        // the lead text.
        leadLayoutParams.setMargins(
                (int) (((ViewGroup.MarginLayoutParams) leadTextView.getLayoutParams()).leftMargin * factor),
                (int) (((ViewGroup.MarginLayoutParams) leadTextView.getLayoutParams()).topMargin * factor),
                (int) (((ViewGroup.MarginLayoutParams) leadTextView.getLayoutParams()).rightMargin * factor),
                (int) (((ViewGroup.MarginLayoutParams) leadTextView.getLayoutParams()).bottomMargin * factor));
        leadTextView.setLayoutParams(leadLayoutParams);
        FrameLayout toolbar = (FrameLayout) view.findViewById(R.id.toolbar);
        LinearLayout.LayoutParams toolbarLayoutParams = new LinearLayout.LayoutParams(
                toolbar.getLayoutParams().width,
                (int) (toolbar.getLayoutParams().height * factor));
        toolbar.setLayoutParams(toolbarLayoutParams);
        ImageButton menuButton = (ImageButton) view.findViewById(R.id.menu_button);
        // onTouch restores this same colour filter when the button is released, so the two values
        // must change together.
        menuButton.setColorFilter(0xFF11A687, PorterDuff.Mode.SRC_IN);
        FrameLayout.LayoutParams menuButtonLayoutParams = new FrameLayout.LayoutParams(
                (int) (menuButton.getLayoutParams().width * factor),
                FrameLayout.LayoutParams.MATCH_PARENT);
        menuButton.setLayoutParams(menuButtonLayoutParams);
        menuButton.setPadding(
                (int) (menuButton.getPaddingLeft() * factor),
                0,
                (int) (menuButton.getPaddingRight() * factor),
                0);
        // onTouch darkens the button while it is pressed and returns false, so this click listener
        // still fires.
        menuButton.setOnTouchListener(this);
        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A tap that arrives within 500 ms of the last accepted tap is dropped.
                if (locked) return;
                setLock();
                mainActivity.showMenu();
            }
        });
        Button backButton = (Button) view.findViewById(R.id.back_button);

        // The back arrow reuses the right-arrow drawable turned 180 degrees; createBitmap with the
        // rotation matrix produces the bitmap that the canvas then paints.
        Bitmap backIcon = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix matrix = new Matrix();
        matrix.postRotate(180);
        backIcon = Bitmap.createBitmap(backIcon, 0, 0, backIcon.getWidth(), backIcon.getHeight(), matrix, true);
        Canvas canvas = new Canvas(backIcon);
        // SRC_IN keeps the arrow's alpha shape and replaces only its colour, so transparent pixels
        // stay transparent.
        canvas.drawColor(0xFF11A687, PorterDuff.Mode.SRC_IN);
        Drawable backButtonDrawable = new BitmapDrawable(mainActivity.getResources(), backIcon);
        // Bounds are the bitmap size times factor over 3: a 90 px icon with factor 3.375 gets 101
        // px sides. setCompoundDrawables uses these explicit bounds.
        backButtonDrawable.setBounds(0, 0,
                (int) (backIcon.getWidth() * factor / 3),
                (int) (backIcon.getHeight() * factor / 3));
        backButton.setCompoundDrawables(backButtonDrawable, null, null, null);

        FrameLayout.LayoutParams backButtonLayoutParams = new FrameLayout.LayoutParams(
                (int) (backButton.getLayoutParams().width * factor),
                FrameLayout.LayoutParams.MATCH_PARENT);
        backButton.setLayoutParams(backButtonLayoutParams);
        backButton.setPadding(
                (int) (backButton.getPaddingLeft() * factor),
                0,
                (int) (backButton.getPaddingRight() * factor),
                0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                backButton.getTextSize() * factor);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (locked) return;
                setLock();
                mainActivity.removeModal(fragment);
            }
        });
        fileNames = mainActivity.fileNames;
        // "pushed" selects the mode. A pushed instance gets viewCode and article from its
        // arguments and hides the menu button; any other instance hides the back button instead.
        if (getArguments() != null && getArguments().getBoolean("pushed", false)) {
            viewCode = getArguments().getString("viewCode");
            menuButton.setVisibility(View.INVISIBLE);
            article = (HashMap<String, String>)getArguments().getSerializable("article");
        } else {
            viewCode = mainActivity.viewCode;
            backButton.setVisibility(View.INVISIBLE);
            try {
                PlistParser plistParser = new PlistParser();
                // The data file name is looked up in fileNames under "data:" plus viewCode and
                // opened from the app's files directory; a missing file leaves article null.
                article = (HashMap<String, String>)plistParser.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:" + viewCode)));
            } catch (FileNotFoundException e) {
            }
        }
        // A null here ends the whole block, leaving the list without an adapter and the menu icon
        // unset. This happens with no article or no "checkpoints" key.
        try {
            titleLabel.setText(article.get("subject"));
            HashMap<Object, Object> rally = new HashMap<Object, Object>();
            try {
                PlistParser plistParser = new PlistParser();
                // A missing rally file leaves this map empty, and every checkpoint unstamped.
                rally = (HashMap<Object, Object>) plistParser.parse(mainActivity.openFileInput("_rally.plist"));
            } catch (FileNotFoundException e) {
            }
            stampArray = new ArrayList<Object>();
            // Each line of "checkpoints" must hold a name and a point value separated by a tab.
            String[] checkpoints = article.get("checkpoints").split("\n");
            for (int i = 0; i < checkpoints.length; i++) {
                // The seed joins the article's QRtoken with a 1-based index, so the first line
                // pairs with suffix "_1"; reordering the lines changes which stamp each row
                // matches.
                String seed = "0161_stamp_rally_" + article.get("QRtoken") + "_" + (i + 1);
                String token = null;
                try {
                    MessageDigest crypt = MessageDigest.getInstance("SHA-1");
                    crypt.reset();
                    crypt.update(seed.getBytes("utf8"));
                    // BigInteger with signum 1 reads the digest as unsigned, and %040x pads with
                    // leading zeros, so a digest that begins with a zero byte still gives the full
                    // 40 lowercase hex digits used as the lookup key.
                    token = String.format("%040x", new BigInteger(1, crypt.digest()));
                } catch(Exception e){
                }
                HashMap<String, String> checkpoint = new HashMap<String, String>();
                // Text after a second tab is ignored; only the first two fields are stored.
                String[] separated = checkpoints[i].split("\t");
                checkpoint.put("name", separated[0]);
                checkpoint.put("point", separated[1]);
                // A checkpoint counts as stamped when its token is a key in the rally's "stamp"
                // map; before the first stamp there is no such map.
                HashMap<Object, Object> stamp = (HashMap<Object, Object>) rally.get("stamp");
                checkpoint.put("checked", (stamp != null && stamp.get(token) != null) ? "1" : "0");
                stampArray.add(checkpoint);
            }
            final ListView stampBookListView = (ListView) view.findViewById(R.id.stamp_book_list_view);
            // The resource id 0 passed to ArrayAdapter is never inflated, because getView builds
            // each row from stamp_cell itself.
            stampBookListView.setAdapter(new ArrayAdapter<Object>(mainActivity, 0, stampArray) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    // Sizing happens only when a row is inflated. Recycled rows already carry
                    // scaled text, and scaling them again would multiply their size by factor on
                    // every reuse.
                    if (convertView == null) {
                        LayoutInflater inflater = mainActivity.getLayoutInflater();
                        convertView = inflater.inflate(R.layout.stamp_cell, null);
                        convertView.setLayoutParams(new AbsListView.LayoutParams(width, (int) (44 * factor)));
                        TextView dateLabel = (TextView) convertView.findViewById(R.id.date_label);
                        dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                dateLabel.getTextSize() * factor);
                        TextView subjectLabel = (TextView) convertView.findViewById(R.id.subject_label);
                        subjectLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                subjectLabel.getTextSize() * factor);
                    }
                    HashMap<String, String> checkpoint = (HashMap<String, String>) getItem(position);
                    TextView dateLabel = (TextView) convertView.findViewById(R.id.date_label);
                    // The row's first label shows the point value followed by a fixed suffix.
                    dateLabel.setText(checkpoint.get("point") + "ポイント");
                    final TextView subjectLabel = (TextView) convertView.findViewById(R.id.subject_label);
                    subjectLabel.setText(checkpoint.get("name"));
                    subjectLabel.setEllipsize(TextUtils.TruncateAt.END);
                    // The "checked" flag picks the icon key, "image:rally_checked" or
                    // "image:rally_not_checked", which is then passed to mainActivity.decodeFile.
                    String iconName = "image:" + (checkpoint.get("checked").equals("1") ? "rally_checked" : "rally_not_checked");
                    ImageView iconImageView = (ImageView) convertView.findViewById(R.id.icon_image_view);
                    iconImageView.setImageBitmap(mainActivity.decodeFile(iconName));
                    return convertView;
                }

                // Returning false for every position makes all rows non-clickable and
                // non-selectable, so the list is display only.
                @Override
                public boolean isEnabled(int position) {
                    return false;
                }
            });
            menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));
        } catch (NullPointerException e) {
        }
        // Only the non-pushed instance calls mainActivity.onFragmentChanged; this is the same
        // condition that chose the mode above.
        if (getArguments() == null || !getArguments().getBoolean("pushed", false)) {
            mainActivity.onFragmentChanged();
        }
        return view;
    }

    /**
     * On open, the new screen slides in from the right while the old one slides out to the left;
     * on close the directions reverse. Any other transit uses the default animation.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            } else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
            } else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
            }
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Starts the 500 ms window in which taps are ignored; the Handler posts to the looper of the
     * calling thread, which for the click listeners is the UI thread.
     */
    private void setLock() {
        locked = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                locked = false;
            }
        }, 500);
    }

    /**
     * The host must be a MainActivity, because the cast fails for any other Activity; onCreateView
     * depends on this field being set.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN tints the pressed button translucent black, and ACTION_UP puts back the
        // normal tint; v must be an ImageView, which the ImageButton menu button is.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) v).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            ((ImageView) v).setColorFilter(0xFF11A687, PorterDuff.Mode.SRC_IN);
        }
        return false;
    }
}

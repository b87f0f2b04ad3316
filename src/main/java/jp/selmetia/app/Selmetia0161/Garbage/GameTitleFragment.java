/*
 * Builds the game's title screen and scales a 320-pixel-wide design to the container. It sets the
 * header text from the menu plist entry whose code matches the current view code. Three image
 * buttons open the play, collection and how-to screens as modals, and a menu button asks the
 * activity to show its menu. All four clicks share a 500 ms lock, so rapid taps open only one
 * screen. After setup it notifies the activity; if the activity's openCollection flag is set, it
 * clears the flag and opens the collection on the next main-thread turn.
 */
package jp.selmetia.app.Selmetia0161.Garbage;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0161.MainActivity;
import jp.selmetia.app.Selmetia0161.R;
import jp.selmetia.app.Selmetia0161.Util.PlistParser;

public class GameTitleFragment extends Fragment implements View.OnTouchListener {
    private MainActivity mainActivity;
    /**
     * Debounce flag shared by all four click handlers. setLock sets it, and a delayed task clears
     * it 500 ms later.
     */
    private boolean locked = false;
    /**
     * Code of the menu entry this screen represents, used only to pick the title text.
     */
    private String viewCode;

    // Asset Fields
    private int width;
    private float factor;
    private HashMap<String, String> fileNames;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_title, container, false);

        this.width = mainActivity.mainContainer.getWidth();
        // Example: a 480-pixel container gives 1.5, so a 44px toolbar height becomes 66px.
        this.factor = width / 320.0f;

        TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

        FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width,
                (int)(toolbar.getLayoutParams().height * factor)));

        ImageView titleImageview = (ImageView)view.findViewById(R.id.title_image_view);
        titleImageview.setImageBitmap(mainActivity.decodeFile("image:title"));
        // The title image spans the full container width and is pinned top-left, with its height
        // and top margin scaled from the layout values.
        FrameLayout.LayoutParams imageViewLayoutParams = new FrameLayout.LayoutParams(width, (int)(titleImageview.getLayoutParams().height * factor));
        imageViewLayoutParams.setMargins(0, (int)(((ViewGroup.MarginLayoutParams)titleImageview.getLayoutParams()).topMargin * factor), 0, 0);
        imageViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        titleImageview.setLayoutParams(imageViewLayoutParams);

        LinearLayout buttons = (LinearLayout)view.findViewById(R.id.buttons_view);
        buttons.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(buttons.getLayoutParams().height * factor)));
        ImageButton button01 = (ImageButton)view.findViewById(R.id.button01);
        ImageButton button02 = (ImageButton)view.findViewById(R.id.button02);
        ImageButton button03 = (ImageButton)view.findViewById(R.id.button03);
        button01.setOnTouchListener(this);
        button01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while locked. The first accepted tap locks the whole screen for 500
                // ms, so a double tap opens one GamePlayFragment, not two.
                if (locked) return;
                setLock();
                mainActivity.soundPlay("button");
                GamePlayFragment fragment = new GamePlayFragment();
                mainActivity.addModal(fragment);
            }
        });
        button02.setOnTouchListener(this);
        button02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) return;
                setLock();
                mainActivity.soundPlay("button");
                GameCollectionFragment fragment = new GameCollectionFragment();
                mainActivity.addModal(fragment);
            }
        });
        button03.setOnTouchListener(this);
        button03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) return;
                setLock();
                mainActivity.soundPlay("button");
                GameHowToFragment fragment = new GameHowToFragment();
                mainActivity.addModal(fragment);
            }
        });

        ImageButton menuButton = (ImageButton)view.findViewById(R.id.menu_button);
        // main theme color of the app
        menuButton.setColorFilter(0xFF11A687, PorterDuff.Mode.SRC_IN);
        // Width and horizontal padding scale with the factor, while the height fills the toolbar.
        menuButton.setLayoutParams(new FrameLayout.LayoutParams((int)(menuButton.getLayoutParams().width * factor),
                FrameLayout.LayoutParams.MATCH_PARENT));
        menuButton.setPadding((int)(menuButton.getPaddingLeft() * factor), 0, (int)(menuButton.getPaddingRight() * factor), 0);
        menuButton.setOnTouchListener(this);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) return;
                setLock();
                // Unlike the other buttons, the menu click plays no sound, but it uses the same
                // lock.
                mainActivity.showMenu();
            }
        });

        this.fileNames = mainActivity.fileNames;

        // A pushed instance takes its view code from its arguments and hides the menu button.
        // Without arguments, or without the flag, the activity's current view code is used.
        if (getArguments() != null && getArguments().getBoolean("pushed", false)) {
            viewCode = getArguments().getString("viewCode");
            menuButton.setVisibility(ImageView.INVISIBLE);
        } else {
            viewCode = mainActivity.viewCode;
        }

        try {
            PlistParser parser = new PlistParser();
            String menuPath = mainActivity.getFilesDir() + "/" + fileNames.get("data:menu");
            ArrayList menuList = (ArrayList) parser.parse(new FileInputStream(menuPath));

            // The loop has no break, so when several entries share the code, the last one sets the
            // title. An entry without a code throws a NullPointerException, which is caught below
            // and skips the button images as well.
            for (int i = 0; i < menuList.size(); i++) {
                if (((String)((HashMap)menuList.get(i)).get("code")).equals(viewCode)) {
                    titleLabel.setText((CharSequence)((HashMap)menuList.get(i)).get("name"));
                }
            }

            button01.setImageBitmap(mainActivity.decodeFile("image:b01"));
            button02.setImageBitmap(mainActivity.decodeFile("image:b02"));
            button03.setImageBitmap(mainActivity.decodeFile("image:b03"));
        } catch (NullPointerException e) {
        } catch (FileNotFoundException e) {
        }

        // Runs after the views are built, whether or not the plist load succeeded.
        mainActivity.onFragmentChanged();

        // Posted rather than run inline, so the collection modal is added after this view creation
        // returns. The flag is cleared first so the collection opens only once.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (mainActivity.openCollection) {
                    mainActivity.openCollection = false;

                    GameCollectionFragment fragment = new GameCollectionFragment();
                    mainActivity.addModal(fragment);
                }
            }
        });

        return view;
    }

    private void setLock() {
        // While this is true, every click handler returns at once. A delayed task on the main
        // thread releases it after 500 ms.
        this.locked = true;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                locked = false;
            }
        }, 500);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Uses the same mapping as the item screen: slide in from the right on open, out to the
        // right on close, and the default for other transits.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            }else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
            }
        }else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
            }else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
            }
        }else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    ///////////////////////////////
    // Listeners
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Must run before onCreateView, which uses mainActivity immediately. The cast requires the
        // host activity to be a MainActivity.
        this.mainActivity = (MainActivity)activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Press darkens any button with translucent black. Release restores the menu button's
        // theme tint and clears the filter on the others. Moves and cancels leave the filter as it
        // is.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView)v).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            final ImageView imageView = (ImageView)v;
            if (v.getId() == R.id.menu_button) {
                imageView.setColorFilter(0xFF11A687, PorterDuff.Mode.SRC_IN);
            } else {
                imageView.setColorFilter(null);
            }
        }
        // Returning false keeps the click handlers firing.
        return false;
    }
}

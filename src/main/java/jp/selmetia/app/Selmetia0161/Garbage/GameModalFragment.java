/*
 * Provides the shared screen and behaviour of the game's modals, which subclasses customize by
 * overriding text, actionImage and onButton. onCreateView computes factor from the main
 * container's width, scales views with it and wires each button through setButton. The click
 * handler set there debounces taps for 500 ms, plays the button sound and then hands the view id
 * to onButton. The slide animations pair with the open and close transitions MainActivity sets
 * when stacking and removing modals.
 */
package jp.selmetia.app.Selmetia0161.Garbage;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import jp.selmetia.app.Selmetia0161.MainActivity;
import jp.selmetia.app.Selmetia0161.R;

/**
 * Base of the game's modal screens: the background, a text, an action button (button01, shown
 * when actionImage is set) and the close button (button06), sized for the 320-pixel design.
 */
abstract class GameModalFragment extends Fragment implements View.OnTouchListener {
    /**
     * Set in onAttach; onCreateView and every button handler rely on it.
     */
    MainActivity mainActivity;
    float factor;
    /**
     * Shared by every button of this modal, so a tap on either one blocks both for 500 ms.
     */
    private boolean locked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_modal, container, false);
        factor = mainActivity.mainContainer.getWidth() / 320f;

        ((ImageView) view.findViewById(R.id.bg_image_view)).setImageBitmap(mainActivity.decodeFile("image:bg"));
        TextView textView = (TextView) view.findViewById(R.id.text_view);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * factor);
        // Scales the text view's layout size and margins, separately from the font size scaled
        // just above.
        scale(textView);
        textView.setText(text());

        setButton(view, R.id.button06, "image:b07");
        // With no action image, button01 is removed from the layout entirely rather than just made
        // invisible.
        if (actionImage() == null) {
            view.findViewById(R.id.button01).setVisibility(View.GONE);
        } else {
            setButton(view, R.id.button01, actionImage());
        }
        return view;
    }

    /**
     * String resource id shown in the text view; each subclass with text overrides it.
     */
    int text() {
        return 0;
    }

    /**
     * Image key for button01; null, the default, hides that button.
     */
    String actionImage() {
        return null;
    }

    /**
     * Called on a tap of button01 or button06; the close button removes this modal.
     */
    void onButton(int id) {
        // Subclasses that override this call it for ids they do not handle, as GamePlayFragment
        // does for button06.
        mainActivity.removeModal(this);
    }

    /**
     * Scales, images and wires one button; both buttons share this tap path and return the
     * configured button.
     */
    ImageButton setButton(View view, int id, String image) {
        ImageButton button = (ImageButton) view.findViewById(id);
        scale(button);
        button.setImageBitmap(mainActivity.decodeFile(image));
        // The touch listener only tints and returns false, so the click listener below still
        // fires.
        button.setOnTouchListener(this);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores repeated taps until setLock's delayed reset runs.
                if (locked) return;
                setLock();
                mainActivity.soundPlay("button");
                onButton(v.getId());
            }
        });
        return button;
    }

    /**
     * Scales the layout's px size and margins by factor.
     */
    void scale(View view) {
        // Assumes the parent gives margin layout params. Only positive sizes are scaled, so
        // MATCH_PARENT and WRAP_CONTENT pass through unchanged; a 44-pixel width becomes 88 at
        // factor 2.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (params.width > 0) params.width = (int) (params.width * factor);
        if (params.height > 0) params.height = (int) (params.height * factor);
        params.setMargins((int) (params.leftMargin * factor), (int) (params.topMargin * factor),
                (int) (params.rightMargin * factor), (int) (params.bottomMargin * factor));
        // Setting the params again makes the view apply the changed values.
        view.setLayoutParams(params);
    }

    private void setLock() {
        locked = true;
        // The Handler binds to the calling thread, the UI thread for click handlers, so the reset
        // runs there.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                locked = false;
            }
        }, 500);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // addModal uses the open transition: the new modal slides in from the right while the
        // screen beneath slides out to the left. removeModal's close transition reverses both, and
        // other transactions get the default.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            return AnimationUtils.loadAnimation(getActivity(), enter ? R.anim.slide_in_right : R.anim.slide_out_left);
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            return AnimationUtils.loadAnimation(getActivity(), enter ? R.anim.slide_in_left : R.anim.slide_out_right);
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Works only inside MainActivity; any other host activity fails this cast.
        this.mainActivity = (MainActivity) activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // A press darkens the button with translucent black; lifting or any move clears it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) v).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) {
            ((ImageView) v).setColorFilter(null);
        }
        return false;
    }
}

/*
 * Shows the detail screen for one collected item. It scales a layout designed for a 320-pixel-wide
 * screen to the container, reads the game parameter plist, finds the item from the group and index
 * packed into the "tag" argument, and fills in the item's image, name and text. The "action"
 * argument adds behavior: any positive value shows the plist's acquisition message in a dialog. A
 * value of 2 also hides the close button and locks back navigation, then opens
 * GameCompleteFragment after OK. The close button plays a sound and asks the activity to remove
 * this modal.
 */
package jp.selmetia.app.Selmetia0161.Garbage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0161.MainActivity;
import jp.selmetia.app.Selmetia0161.R;
import jp.selmetia.app.Selmetia0161.Util.PlistParser;

public class GameItemFragment extends Fragment implements View.OnTouchListener {
    private MainActivity mainActivity;
    /**
     * Cached action argument, where -1 means it has not yet been read from the arguments. The
     * field lives on the fragment instance, so setting it to 0 after OK keeps the dialog from
     * showing again when the view is recreated.
     */
    private int action = -1;

    // Asset Fields
    private int width;
    private int height;
    private float factor;
    private HashMap<String, String> fileNames;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final GameItemFragment that = this;
        View view = inflater.inflate(R.layout.fragment_game_item, container, false);

        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        // Scale factor from the 320-pixel design width. For example, a 640-pixel-wide container
        // gives 2.0, so a 15px text size becomes 30px and every scaled height and margin below
        // doubles.
        factor = width / 320.0f;

        final ScrollView scrollView = (ScrollView)view.findViewById(R.id.scroll_view);
        FrameLayout topView = (FrameLayout)view.findViewById(R.id.top_view);
        TextView recycleNameLabel = (TextView)view.findViewById(R.id.recycle_name_label);
        recycleNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, recycleNameLabel.getTextSize() * factor);
        ImageView titleImageView = (ImageView)view.findViewById(R.id.title_image_view);
        ImageView i01ImageView = (ImageView)view.findViewById(R.id.i01_image_view);
        ImageView bgImageView = (ImageView)view.findViewById(R.id.bg_image_view);
        ImageView recycleImageView = (ImageView)view.findViewById(R.id.recycle_image_view);
        ImageView animView = (ImageView)view.findViewById(R.id.a_anime);
        // The top area gets the full container width and its layout height multiplied by the
        // factor.
        topView.setLayoutParams(new LinearLayout.LayoutParams(width, (int)(topView.getLayoutParams().height * factor)));

        TextView descriptionTitleTextView = (TextView)view.findViewById(R.id.description_title_text_view);
        descriptionTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionTitleTextView.getTextSize() * factor);
        LinearLayout.LayoutParams descriptionTitleLayoutParams = (LinearLayout.LayoutParams)descriptionTitleTextView.getLayoutParams();
        descriptionTitleLayoutParams.height = (int)(descriptionTitleTextView.getLayoutParams().height * factor);
        descriptionTitleLayoutParams.setMargins(0, (int)(descriptionTitleLayoutParams.topMargin * factor), 0, 0);
        descriptionTitleTextView.setLayoutParams(descriptionTitleLayoutParams);

        TextView recycleTextView = (TextView)view.findViewById(R.id.recycle_text_view);
        recycleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, recycleTextView.getTextSize() * factor);

        LinearLayout.LayoutParams scrollLayoutParams = (LinearLayout.LayoutParams)scrollView.getLayoutParams();
        scrollLayoutParams.setMargins(0, (int)(scrollLayoutParams.topMargin * factor), 0,
                (int)(scrollLayoutParams.bottomMargin * factor));
        scrollView.setLayoutParams(scrollLayoutParams);

        FrameLayout.LayoutParams animeLayoutParams = (FrameLayout.LayoutParams)animView.getLayoutParams();
        animeLayoutParams.width = (int)(animeLayoutParams.width * factor);
        animeLayoutParams.height = (int)(animeLayoutParams.height * factor);
        animeLayoutParams.setMargins((int)(animeLayoutParams.leftMargin * factor), (int)(animeLayoutParams.topMargin * factor), 0, 0);
        animView.setLayoutParams(animeLayoutParams);

        fileNames = mainActivity.fileNames;
        ImageButton button = (ImageButton)view.findViewById(R.id.button06);
        button.setOnTouchListener(this);
        // The inner class uses "that" because "this" would refer to the listener, not the
        // fragment.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.soundPlay("button");
                mainActivity.removeModal(that);
            }
        });

        try {
            PlistParser parser = new PlistParser();
            String dataPath = mainActivity.getFilesDir() + "/" + fileNames.get("data:game_parameter");
            HashMap dict = (HashMap)parser.parse(new FileInputStream(dataPath));
            ArrayList garbageList = (ArrayList)dict.get("garbage");

            // The argument is read only while the field is still -1. A missing key yields 0, which
            // shows no dialog and keeps the close button visible.
            if (action == -1) action = getArguments().getInt("action", 0);
            if (action == 2) {
                button.setVisibility(ImageView.INVISIBLE);
                // Back navigation stays locked until the dialog's OK handler clears it, just
                // before the completion screen is added.
                mainActivity.back_locked = true;
            } else {
                button.setVisibility(ImageView.VISIBLE);
            }

            // The dialog is not cancelable for action 2, so OK is the only way to leave it and
            // release the lock.
            if (action > 0) {
                new AlertDialog.Builder(mainActivity)
                .setMessage((String)dict.get("get_message"))
                // With action 2 only OK releases the lock, so back and outside taps do not close it.
                .setCancelable(action != 2)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (action == 2) {
                            // Waits 2000 ms after OK, then unlocks back navigation and adds
                            // GameCompleteFragment as a new modal. The Handler posts to the main
                            // thread that created it.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    mainActivity.back_locked = false;
                                    GameCompleteFragment fragment = new GameCompleteFragment();
                                    mainActivity.addModal(fragment);
                                }
                            }, 2000);
                        }
                        // Reset for every positive action, so a recreated view shows neither the
                        // dialog nor the hidden button state again.
                        action = 0;
                    }
                })
                .show();
            }

            // tag encodes the group id (thousands) and the 1-based item index (remainder)
            int tag = getArguments().getInt("tag");
            // Example: tag 3005 gives gID 3 and iID 5. The loop then looks for the group whose gID
            // is "3", takes its fifth item at list index 4, and builds the image key suffix "3_5".
            int gID = tag / 1000;
            int iID = tag % 1000;

            HashMap item = null;
            String rlField = null;
            // Takes the first group whose gID string parses to gID, that has an items list, and
            // that holds at least iID items. If none matches, item and rlField stay null, and the
            // item image and texts are left unset.
            for (int i = 0; i < garbageList.size(); i++) {
                if (Integer.parseInt((String) ((HashMap) garbageList.get(i)).get("gID")) == gID &&
                        ((HashMap) garbageList.get(i)).get("items") != null &&
                        iID <= ((ArrayList) ((HashMap) garbageList.get(i)).get("items")).size()) {
                    item = (HashMap)((ArrayList) ((HashMap) garbageList.get(i)).get("items")).get(iID - 1);
                    rlField = String.format("%d_%d", gID, iID);
                    break;
                }
            }

            // Two-frame loop that alternates the a04 and a05 images every 500 ms. start() is
            // posted so it runs once the view is attached to a window.
            final AnimationDrawable anim = new AnimationDrawable();
            anim.addFrame(new BitmapDrawable(getResources(), mainActivity.decodeFile("image:a04")), 500);
            anim.addFrame(new BitmapDrawable(getResources(), mainActivity.decodeFile("image:a05")), 500);
            anim.setOneShot(false);
            animView.setImageDrawable(anim);
            animView.post(new Runnable() {
                @Override
                public void run() {
                    anim.start();
                }
            });

            i01ImageView.setImageBitmap(mainActivity.decodeFile("image:i01"));
            // Fades i01 from opaque to transparent in 750 ms and back again, repeating forever, so
            // one full blink takes 1.5 seconds.
            AlphaAnimation blink = new AlphaAnimation(1.0f, 0f);
            blink.setDuration(750);
            blink.setRepeatCount(Animation.INFINITE);
            blink.setRepeatMode(Animation.REVERSE);
            i01ImageView.startAnimation(blink);
            titleImageView.setImageBitmap(mainActivity.decodeFile("image:r_collection_title"));
            button.setImageBitmap(mainActivity.decodeFile("image:b07"));
            bgImageView.setImageBitmap(mainActivity.decodeFile("image:bg"));
            if (rlField != null) {
                recycleImageView.setImageBitmap(mainActivity.decodeFile("image:rl" + rlField));
                recycleNameLabel.setText((CharSequence) item.get("name"));
                recycleTextView.setText((CharSequence) item.get("text"));
            }
            descriptionTitleTextView.setText((String)dict.get("ommentary"));
        } catch (FileNotFoundException ignored) {
        } catch (NullPointerException ignored) {
        }
        // A missing data file or any null dereference inside the try ends setup early. The view is
        // returned with whatever was filled in by then.
        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Open transitions slide the entering screen in from the right and the leaving one out to
        // the left. Close transitions mirror this, and any other transit falls back to the
        // default.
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

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored before onCreateView runs, which reads mainActivity from its first lines. The cast
        // requires the host activity to be a MainActivity.
        this.mainActivity = (MainActivity)activity;
    }
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Darkens the button with translucent black (alpha 100 of 255) while pressed. It clears
        // the filter on release or on any move, so even a small drag removes the pressed look.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView)v).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) {
            ((ImageView)v).setColorFilter(null);
        }
        // Returning false lets the click listener still receive the tap.
        return false;
    }
}

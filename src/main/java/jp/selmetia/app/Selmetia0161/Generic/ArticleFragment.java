/*
 * Shows one article (title, date range, subject, place, address, linkified text and an optional
 * image) and, when the article carries a QR token, runs a stamp-rally QR scanner over it.
 * onCreateView does nearly all the work: it scales the views by the container width over 320,
 * loads the article from the fragment arguments when pushed or from the data file for the
 * activity's current view code otherwise, fills the views and records the article as read. A
 * scanned code is compared with a SHA-1 hash built for each checkpoint, and a match adds that
 * checkpoint's points to the rally plist before the stamp book fragment is pushed. A shared lock
 * flag, held for 500 ms by setLock, stops the menu, back, news, image and stamp book actions from
 * firing twice. onAttach must run first, because every later step reads the host activity it
 * stores.
 */
package jp.selmetia.app.Selmetia0161.Generic;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.selmetia.app.Selmetia0161.Global.RallyFragment;
import jp.selmetia.app.Selmetia0161.MainActivity;
import jp.selmetia.app.Selmetia0161.R;
import jp.selmetia.app.Selmetia0161.Top.TopFragment;
import jp.selmetia.app.Selmetia0161.Util.PlistParser;
import jp.selmetia.app.Selmetia0161.Util.PlistWriter;

/**
 * Acts as its own touch listener so the menu and news image buttons darken while pressed and take
 * the tint back on release.
 */
public class ArticleFragment extends Fragment implements View.OnTouchListener {

    /**
     * Host activity, cast and stored in onAttach. It supplies the container size, file names, view
     * code, decoding and navigation used throughout.
     */
    private MainActivity mainActivity;

    /**
     * Debounce flag shared by every navigating action. setLock raises it and a delayed runnable
     * clears it after 500 ms.
     */
    private boolean locked = false;

    /**
     * Size of the activity's main container, read once in onCreateView.
     */
    private int width, height;

    /**
     * Scale applied to sizes, margins, paddings and text taken from the layout, equal to container
     * width / 320. For example, a 1080 px wide container gives 3.375.
     */
    private float factor;

    /**
     * Code of the section the article belongs to. It selects the title from the menu list, keys
     * the image and the read list, and is passed on to the stamp book.
     */
    private String viewCode;

    /**
     * fileNames maps keys such as "data:menu" or "image:<code>/<itemID>" to stored file names.
     * article holds the string fields of the shown article.
     */
    private HashMap<String, String> fileNames, article;

    private CompoundBarcodeView QRScannerView;
    private Button closeButton;

    /**
     * True while an ImageFragment is being pushed over this one. onCreateAnimation then skips this
     * fragment's own slide, so it stays still under the image.
     */
    private boolean isImage = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout values read below are the unscaled sizes from the XML. Each one is multiplied
        // by factor before it is written back.
        final View v = inflater.inflate(R.layout.fragment_article, container, false);

        // The container must already be laid out. A width of 0 here gives a factor of 0 and
        // collapses every scaled size.
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        factor = width / 320f;

        FrameLayout toolbar = (FrameLayout) v.findViewById(R.id.toolbar);
        // Only the height is scaled; the width keeps its layout value. A 44 px toolbar becomes 148
        // px at factor 3.375.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int) (toolbar.getLayoutParams().height * factor)));

        final TextView title = ((TextView) v.findViewById(R.id.title_label));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize() * factor);

        final TextView date = ((TextView) v.findViewById(R.id.date_label));
        date.setTextSize(TypedValue.COMPLEX_UNIT_PX, date.getTextSize() * factor);
        // New params are built because setMargins on them must start from the original XML
        // margins. Those are still readable from the old params while the arguments are evaluated.
        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dateParams.gravity = Gravity.LEFT | Gravity.TOP;
        dateParams.setMargins(
                (int) (((ViewGroup.MarginLayoutParams) date.getLayoutParams()).leftMargin * factor),
                (int) (((ViewGroup.MarginLayoutParams) date.getLayoutParams()).topMargin * factor),
                (int) (((ViewGroup.MarginLayoutParams) date.getLayoutParams()).rightMargin * factor),
                (int) (((ViewGroup.MarginLayoutParams) date.getLayoutParams()).bottomMargin * factor));
        date.setLayoutParams(dateParams);

        final TextView subject = ((TextView) v.findViewById(R.id.subject_label));
        subject.setTextSize(TypedValue.COMPLEX_UNIT_PX, subject.getTextSize() * factor);
        LinearLayout.LayoutParams subjectParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subjectParams.gravity = Gravity.LEFT | Gravity.TOP;
        subjectParams.setMargins(
                (int) (((ViewGroup.MarginLayoutParams) subject.getLayoutParams()).leftMargin * factor),
                (int) (((ViewGroup.MarginLayoutParams) subject.getLayoutParams()).topMargin * factor),
                (int) (((ViewGroup.MarginLayoutParams) subject.getLayoutParams()).rightMargin * factor),
                (int) (((ViewGroup.MarginLayoutParams) subject.getLayoutParams()).bottomMargin * factor));
        subject.setLayoutParams(subjectParams);

        // mapParams is not used further on.
        LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout locationView = (LinearLayout) v.findViewById(R.id.location_view);
        locationView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (locationView.getLayoutParams().height * factor)));

        final TextView place = ((TextView) v.findViewById(R.id.place_label));
        place.setTextSize(TypedValue.COMPLEX_UNIT_PX, place.getTextSize() * factor);

        final TextView address = ((TextView) v.findViewById(R.id.address_label));
        address.setTextSize(TypedValue.COMPLEX_UNIT_PX, address.getTextSize() * factor);

        final TextView text = ((TextView) v.findViewById(R.id.text_view));
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * factor);

        FrameLayout lineView = (FrameLayout) v.findViewById(R.id.line_view);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (lineView.getLayoutParams().height * factor));
        lineParams.gravity = Gravity.LEFT | Gravity.TOP;
        lineParams.setMargins(
                (int) (((ViewGroup.MarginLayoutParams) lineView.getLayoutParams()).leftMargin * factor),
                (int) (((ViewGroup.MarginLayoutParams) lineView.getLayoutParams()).topMargin * factor),
                (int) (((ViewGroup.MarginLayoutParams) lineView.getLayoutParams()).rightMargin * factor),
                (int) (((ViewGroup.MarginLayoutParams) lineView.getLayoutParams()).bottomMargin * factor));
        lineView.setLayoutParams(lineParams);

        LinearLayout QRbuttonView = (LinearLayout) v.findViewById(R.id.QRbuttonView);
		// The QR button row stays in the layout at its scaled height, and is made visible further
		// down only when the article has a QRtoken.
		QRbuttonView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (QRbuttonView.getLayoutParams().height * factor)));

        QRScannerView = (CompoundBarcodeView) v.findViewById(R.id.QRscannerView);
        // The callback is registered through decodeSingle, so the scanner delivers one decoded
        // result per registration. Scanning only starts once openQRscanner resumes the view.
        QRScannerView.decodeSingle(new BarcodeCallback() {
            public void barcodeResult(BarcodeResult result) {
				String code = result.getText();

                String point = "";

                // Without checkpoints nothing is awarded; the scanner just closes and the stamp
                // book opens.
                if (article.get("checkpoints") != null) {

                    HashMap<String, Object> rally = new HashMap<String, Object>();
                    try {
                        // A missing or unreadable rally file leaves an empty map. The rally file
                        // is normally seeded when the view is built, as long as the article has a
                        // QRtoken.
                        rally = (HashMap<String, Object>) new PlistParser().parse(mainActivity.openFileInput("_rally.plist"));
                    } catch(Exception ee) {

                    }

                    // A code already present in the stamp map is never scored again and falls
                    // through to the plain close at the end.
                    if (((HashMap<String, String>) rally.get("stamp")).get(code) == null) {

                        // Each line of "checkpoints" is one checkpoint, with tab-separated columns
                        // and the point value in the second column. The 1-based line number
                        // becomes the index built into the hashed string.
                        String[] checkpoints = article.get("checkpoints").split("\n");
                        for (int i = 0; i < checkpoints.length; i++) {
                            String token = article.get("QRtoken");
                            int index = i + 1;
                            // For token T and the second line, the hashed input is the fixed
                            // prefix followed by T, an underscore and 2.
                            String stamp = "0161_stamp_rally_" + token + "_" + index;
                            String stampHash = null;
                            try {
                                MessageDigest md = MessageDigest.getInstance("SHA-1");
                                md.reset();
                                byte[] digest = md.digest(stamp.getBytes("utf8"));
                                // BigInteger with signum 1 treats the digest as unsigned. %040x
                                // left-pads with zeros to the full 40 hex digits, so the result is
                                // comparable with a scanned hex string.
                                stampHash = String.format("%040x", new BigInteger(1, digest));
                            } catch (Exception e) {

                            }

                            if (stampHash != null && stampHash.equals(code)) {

                                String[] col = checkpoints[i].split("\t");
                                // Points come from the matching checkpoint line. For example, a
                                // line "Gate\t5" gives "5".
                                point = col[1];

                                ((HashMap<String, String>) rally.get("stamp")).put(code, "1");
                                // Points are stored as a decimal string. Stored "10" plus "5"
                                // becomes "15", written back into the same map that holds the new
                                // stamp.
                                rally.put("points", String.valueOf(Integer.parseInt((String) rally.get("points"), 10) + Integer.parseInt(point, 10)));

                                PlistWriter plistWriter = new PlistWriter();
                                plistWriter.write(mainActivity, rally, "_rally.plist");

                                // The scanner closes before navigating, so the camera is paused
                                // whether or not toStampBook goes ahead; toStampBook returns early
                                // while the lock is held.
                                closeQRscanner();

                                // If the rally screen is the current main fragment, it reloads so
                                // the new points show at once.
                                Fragment current = mainActivity.getSupportFragmentManager().findFragmentById(mainActivity.mainContainer.getId());
                                if (current instanceof RallyFragment) {
                                    ((RallyFragment) current).loadData();
                                }

                                mainActivity.log("QR_" + article.get("itemID") + "_" + index);

                                toStampBook();
                                // Returning here keeps the close and navigate steps at the end
                                // from running a second time.
                                return;
                            }
                        }
                    }
                }
                closeQRscanner();
                toStampBook();
            }

            public void possibleResultPoints(List<ResultPoint> resultPoints) {

            }
        });

        ImageButton mapButton = (ImageButton) v.findViewById(R.id.map_button);

        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                String name = "";
                // The place label in parentheses is added to the query only on API 14 and later,
                // and only when place is non-empty. Otherwise the query is just "lat,lng".
                if (Build.VERSION.SDK_INT >= 14 && article.get("place") != null && !article.get("place").equals("")) {
                    name = "(" + article.get("place") + ")";
                }
                // The 0,0 centre is paired with a q coordinate query. A map app resolving the
                // intent centres on lat,lng, for example "geo:0,0?q=35.1,139.2(Hall)".
                intent.setData(Uri.parse("geo:0,0?q=" + article.get("lat") + "," + article.get("lng") + name));
                startActivity(intent);
            }
        });

        Button QRbutton = (Button) v.findViewById(R.id.QR_button);
        QRbutton.setTextSize(TypedValue.COMPLEX_UNIT_PX, QRbutton.getTextSize() * factor);
        QRbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the camera feature and permission before showing the scanner.
                tryToOpenQRscanner();
            }
        });

        Button stampButton = (Button) v.findViewById(R.id.stamp_button);
        stampButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, stampButton.getTextSize() * factor);
        stampButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toStampBook();
            }
        });

        final ImageButton menu = (ImageButton) v.findViewById(R.id.menu_button);
        // Same tint that onTouch puts back on release.
        menu.setColorFilter(0xFF11A687, PorterDuff.Mode.SRC_IN);
        menu.setLayoutParams(new FrameLayout.LayoutParams((int) (menu.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
        menu.setPadding(
                (int) (menu.getPaddingLeft() * factor),
                0,
                (int) (menu.getPaddingRight() * factor),
                0
        );
        // The touch listener only changes the tint and returns false, so the click listener below
        // still fires.
        menu.setOnTouchListener(this);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps made within 500 ms of any other locked action.
                if (locked) {
                    return;
                }
                setLock();

                mainActivity.showMenu();
            }
        });

        closeButton = (Button) v.findViewById(R.id.close_button);
        FrameLayout.LayoutParams closeButtonParams = new FrameLayout.LayoutParams(
                (int) (closeButton.getLayoutParams().width * factor),
                (int) (closeButton.getLayoutParams().height * factor)
        );
        closeButtonParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        closeButtonParams.setMargins(
                0, 0, 0,
                (int) (((ViewGroup.MarginLayoutParams) closeButton.getLayoutParams()).bottomMargin * factor)
        );
        closeButton.setLayoutParams(closeButtonParams);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, closeButton.getTextSize() * factor);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hides and pauses the scanner; no lock is taken.
                closeQRscanner();
            }
        });

        final Button back = (Button) v.findViewById(R.id.back_button);
        // The arrow resource is rotated 180 degrees to point left. Filling with SRC_IN keeps the
        // arrow's alpha and replaces its colour with the tint.
        Bitmap source = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix matrix = new Matrix();
        matrix.postRotate(180f);
        Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFF11A687, PorterDuff.Mode.SRC_IN);
        Drawable d = new BitmapDrawable(mainActivity.getResources(), bitmap);
        // The drawable is sized at a third of the bitmap times factor. At factor 3 it matches the
        // bitmap's own pixel size.
        d.setBounds(0, 0, (int) (bitmap.getWidth() * factor / 3f), (int) (bitmap.getHeight() * factor / 3f));
        back.setCompoundDrawables(d, null, null, null);
        back.setLayoutParams(new FrameLayout.LayoutParams((int) (back.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
        back.setPadding(
                (int) (back.getPaddingLeft() * factor),
                0,
                (int) (back.getPaddingRight() * factor),
                0
        );
        back.setTextSize(TypedValue.COMPLEX_UNIT_PX, back.getTextSize() * factor);
        // The inner click listener needs the fragment itself to tell the activity which modal to
        // remove.
        final ArticleFragment thisFragment = this;
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) {
                    return;
                }
                setLock();

                mainActivity.removeModal(thisFragment);
            }
        });

        fileNames = mainActivity.fileNames;

        try {
            // "pushed" marks a fragment stacked as a modal by another screen. Those take the view
            // code and article from their arguments, hide the menu and keep the back button.
            // Top-level instances read the article file for the activity's view code and hide back
            // instead.
            if (getArguments() == null || !getArguments().getBoolean("pushed", false)) {
                viewCode = mainActivity.viewCode;

                back.setVisibility(View.INVISIBLE);

                // If the file name is missing or the file is absent, FileNotFoundException skips
                // the rest of this block, including the title, the fields and the read record.
                article = (HashMap<String, String>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:" + viewCode)));
            } else {
                viewCode = getArguments().getString("viewCode");

                menu.setVisibility(View.INVISIBLE);

                article = (HashMap<String, String>) getArguments().getSerializable("article");
            }

            ArrayList<Object> menuList = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
            for (int i = 0; i < menuList.size(); i++) {
                // Each menu entry whose code equals viewCode sets the title, so with duplicates
                // the last one wins. With none, the layout's title text remains.
                if (((HashMap<String, String>) menuList.get(i)).get("code").equals(viewCode)) {
                    title.setText(((HashMap<String, String>) menuList.get(i)).get("name"));
                }
            }

            if (article.get("QRtoken") != null) {
                HashMap<String, Object> rally = new HashMap<String, Object>();
                try {
                    rally = (HashMap<String, Object>) new PlistParser().parse(mainActivity.openFileInput("_rally.plist"));
                } catch(Exception e) {

                }

                // If either key is missing, both are reset, to "0" points and an empty stamp map,
                // and the file is rewritten. The scan callback relies on both keys being present.
                if (rally.get("points") == null || rally.get("stamp") == null) {
                    rally.put("points", "0");
                    rally.put("stamp", new HashMap<String, String>());

                    PlistWriter plistWriter = new PlistWriter();
                    plistWriter.write(mainActivity, rally, "_rally.plist");
                }

                QRbuttonView.setVisibility(View.VISIBLE);
            }

            // Built as date, then "〜date2" if set, then "（time〜time2）" if either time is set. For
            // example, date A, date2 B, time T and an empty time2 give "A〜B（T〜）".
            String dateString = "";
            if (article.get("date") != null) {
                dateString = article.get("date");
            }
            if (article.get("date2") != null && !article.get("date2").equals("")) {
                dateString += "〜" + article.get("date2");
            }
            // The && pairs bind tighter than ||, so the time part is added when either time field
            // is non-empty.
            if (article.get("time") != null && !article.get("time").equals("") || article.get("time2") != null && !article.get("time2").equals("")) {
                String timeString = "";
                if (article.get("time") != null && !article.get("time").equals("")) {
                    timeString = article.get("time");
                }
                timeString += "〜";
                if (article.get("time2") != null && !article.get("time2").equals("")) {
                    timeString += article.get("time2");
                }
                dateString += "（" + timeString + "）";
            }

            date.setText(dateString);
            // An article with no date and no time parts leaves an empty string, and the label is
            // removed from the layout.
            if (date.getText().equals("")) {
                date.setVisibility(View.GONE);
            }

            if (article.get("subject") != null && !article.get("subject").equals("")) {
                subject.setText(article.get("subject"));
            } else {
                subject.setVisibility(View.GONE);
            }

            // Without both coordinates the map button and its spacer go away. The location row
            // then wraps its content, with a small scaled bottom padding in place of the fixed
            // height.
            if (article.get("lat") == null || article.get("lat").equals("") || article.get("lng") == null || article.get("lng").equals("")) {
                mapButton.setVisibility(View.GONE);
                v.findViewById(R.id.map_spacing).setVisibility(View.GONE);
                locationView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                locationView.setPadding(0, 0, 0, (int)(8f * factor));
            }

            if (article.get("place") != null && !article.get("place").equals("")) {
                place.setText(article.get("place"));
                place.setEllipsize(TextUtils.TruncateAt.END);
            } else {
                place.setVisibility(View.GONE);
            }

            if (article.get("address") != null && !article.get("address").equals("")) {
                address.setText(article.get("address"));
                address.setEllipsize(TextUtils.TruncateAt.END);
            } else {
                address.setVisibility(View.GONE);
            }

            text.setText(article.get("text"));
            // Runs after setText, so web, email and phone matches in the body become tappable
            // links.
            Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);

            // The image key combines the view code and the item id. It is looked up in fileNames
            // and handed to ImageFragment as its "code" argument.
            final String code = "image:" + viewCode + "/" + article.get("itemID");
            ImageButton imageView = (ImageButton) v.findViewById(R.id.image_button);
            if (fileNames.get(code) != null) {
                Bitmap decoded = mainActivity.decodeFile(code);

                int bitmapWidth = imageView.getLayoutParams().width;
                int bitmapHeight = imageView.getLayoutParams().height;

                // Images wider than 4:3 keep the layout width and take their height from the
                // aspect ratio; others keep the layout height. For a 300x225 slot, an 800x400
                // bitmap gives height 300*400/800 = 150, and a 600x800 bitmap gives width
                // 225*600/800 = 168 after integer division.
                if (decoded.getHeight() < decoded.getWidth() * 0.75f) {
                    bitmapHeight = bitmapWidth * decoded.getHeight() / decoded.getWidth();
                } else {
                    bitmapWidth  = bitmapHeight * decoded.getWidth() / decoded.getHeight();
                }

                imageView.setImageBitmap(decoded);
                // The box is computed in layout units first and scaled by factor only here.
                FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams((int) (bitmapWidth * factor), (int) (bitmapHeight * factor));
                imageParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                imageParams.setMargins(
                        (int) (((ViewGroup.MarginLayoutParams) imageView.getLayoutParams()).leftMargin * factor),
                        (int) (((ViewGroup.MarginLayoutParams) imageView.getLayoutParams()).topMargin * factor),
                        (int) (((ViewGroup.MarginLayoutParams) imageView.getLayoutParams()).rightMargin * factor),
                        (int) (((ViewGroup.MarginLayoutParams) imageView.getLayoutParams()).bottomMargin * factor));
                imageView.setLayoutParams(imageParams);
                imageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (locked) {
                            return;
                        }
                        // Also blocked while the activity holds its own lock.
                        if (mainActivity.locked) {
                            return;
                        }
                        setLock();

                        Bundle args = new Bundle();
                        Fragment fragment = new ImageFragment();
                        args.putSerializable("code", code);
                        args.putBoolean("pushed", true);
                        fragment.setArguments(args);
                        // Set before addModal so onCreateAnimation sees it when this fragment's
                        // exit animation is built.
                        isImage = true;
                        mainActivity.addModal(fragment);
                    }
                });
            } else {
                imageView.setVisibility(View.GONE);
            }

            // The read list is a plist array of "viewCode:itemID" strings. If the file is absent,
            // the outer catch ends the block here.
            ArrayList<Object> read = (ArrayList<Object>) new PlistParser().parse(mainActivity.openFileInput("read.plist"));
            if (!read.contains(viewCode + ":" + article.get("itemID"))) {
                // Added only once, so reopening an article never duplicates its entry.
                read.add(viewCode + ":" + article.get("itemID"));

                try {
                    FileOutputStream readFos = mainActivity.openFileOutput("read.plist", Context.MODE_PRIVATE);
                    StringBuffer xmlList = new StringBuffer();
                    for (int i = 0; i < read.size(); i++) {
                        xmlList.append("<string>" + read.get(i) + "</string>\n");
                    }
                    // The whole list is rewritten as plist XML by hand. Each entry is wrapped in a
                    // string element without escaping, and the file's previous content is
                    // replaced.
                    String readXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\">\n<array>\n" + xmlList.toString() + "</array>\n</plist>";

                    readFos.write(readXml.getBytes());
                    readFos.close();
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                }
            }
        } catch (FileNotFoundException e) {
        }

        ImageButton news = (ImageButton) v.findViewById(R.id.news_button);

        // The news shortcut is live only when the top menu is showing the news section. In that
        // case the current main fragment is cast to TopFragment so its setNew can be called;
        // elsewhere the button is hidden.
        if (mainActivity.menuCode.equals("top") && viewCode.equals("news")) {
            news.setColorFilter(0xFF11A687, PorterDuff.Mode.SRC_IN);
            FrameLayout.LayoutParams newsParams = new FrameLayout.LayoutParams((int) (news.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT);
            newsParams.gravity = Gravity.RIGHT;
            news.setLayoutParams(newsParams);
            news.setPadding(
                    (int) (news.getPaddingLeft() * factor),
                    0,
                    (int) (news.getPaddingRight() * factor),
                    0
            );

            news.setOnTouchListener(this);
            news.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (locked) {
                        return;
                    }
                    setLock();

                    mainActivity.changeMainFragment("news");
                }
            });

            TopFragment topFragment = (TopFragment) mainActivity.getSupportFragmentManager().findFragmentById(mainActivity.mainContainer.getId());
            topFragment.setNew();
        } else {
            news.setVisibility(View.INVISIBLE);
        }

        // Icons are loaded even when a button is hidden or gone, so the views keep their images if
        // they are shown later.
        news.setImageBitmap(mainActivity.decodeFile("icon:news@2x"));
        menu.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));
        mapButton.setImageBitmap(mainActivity.decodeFile("image:to_map"));

        // Only top-level instances tell the activity that the main fragment changed; pushed modals
        // do not.
        if (getArguments() == null || !getArguments().getBoolean("pushed", false)) {
            mainActivity.onFragmentChanged();
        }

        return v;
    }
    /**
     * Raises the shared lock and clears it 500 ms later through a Handler created on the calling
     * thread's looper, which is the UI thread for these click callbacks.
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
     * Pauses the camera preview before hiding it. The close button is hidden along with the
     * scanner.
     */
    private void closeQRscanner() {
        QRScannerView.pause();
        QRScannerView.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.INVISIBLE);
    }
    /**
     * Pushes the stamp book as a modal, carrying the view code and the article map. isImage is
     * cleared so this fragment slides out normally beneath it.
     */
    private void toStampBook() {
        if (locked) {
            return;
        }
        setLock();

        Fragment fragment = new StampBookFragment();
        Bundle args = new Bundle();
        args.putBoolean("pushed", true);
        args.putString("viewCode", viewCode);
        args.putSerializable("article", article);
        fragment.setArguments(args);
        isImage = false;

        mainActivity.addModal(fragment);
    }
    /**
     * On Android M and later the camera permission is requested at runtime when not yet granted,
     * and the scanner opens only from the permission callback. Devices without a camera get a
     * title-only alert with an OK button that just dismisses it.
     */
    private void tryToOpenQRscanner() {
        if (mainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 4 is matched by the case in onRequestPermissionsResult.
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 4);
                } else {
                    openQRscanner();
                }
            } else {
                openQRscanner();
            }
        } else {
            new AlertDialog.Builder(mainActivity)
                    .setTitle("カメラが使用できません。")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        }
    }
    /**
     * Shows the scanner and its close button, then resumes the view so the camera preview and
     * decoding start.
     */
    private void openQRscanner() {
        QRScannerView.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        QRScannerView.resume();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 4: {
                // A denied or cancelled request, with an empty result array, leaves the scanner
                // closed.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openQRscanner();
                }
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // On open, this fragment slides in from the right when entering. When another fragment
        // covers it, it slides out to the left, except under an image modal, where it stays put.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            } else if (!isImage) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
            }
        }
        // On close, the leaving fragment slides out to the right, and this fragment slides back in
        // from the left unless the closed modal was an image. Any other transit falls back to the
        // default animation.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (!enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
            } else if (!isImage) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
            }
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }
    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);

        // The cast requires the host to be MainActivity. This runs before onCreateView, which
        // reads mainActivity straight away.
        mainActivity = (MainActivity) a;
    }

    @Override
    public boolean onTouch(View v, MotionEvent m) {
        // Pressing dims the button with a translucent black filter and releasing restores the
        // tint. A cancelled gesture matches neither branch and keeps the dimmed filter.
        if (m.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView)v).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (m.getAction() == MotionEvent.ACTION_UP) {
            ((ImageView)v).setColorFilter(0xFF11A687, PorterDuff.Mode.SRC_IN);
        }
        // Returning false leaves the event unconsumed, so the view's click handling still runs.
        return false;
    }
}

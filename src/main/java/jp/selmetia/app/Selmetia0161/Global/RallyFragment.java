/*
 * A support-library screen that lists dated events and rally prizes for one view code, and shows
 * the user's current rally points. onCreateView scales every view by the container width against a
 * 320-unit design, and takes the title from the menu plist. It then sorts the event plist so that
 * an event running through today sorts as if dated today, and scrolls to the first event that is
 * not yet over. loadData then fills the prize list from the view's present plist, marks prizes
 * already exchanged according to present.plist, and reads the point total from _rally.plist.
 * Tapping an event or a prize's button pushes ArticleFragment or PresentFragment through
 * mainActivity.addModal, and setLock blocks further taps for 500 ms. onAttach must run before
 * onCreateView, because every step reads mainActivity.
 */
package jp.selmetia.app.Selmetia0161.Global;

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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TimeZone;

import jp.selmetia.app.Selmetia0161.Generic.ArticleFragment;
import jp.selmetia.app.Selmetia0161.Generic.PresentFragment;
import jp.selmetia.app.Selmetia0161.MainActivity;
import jp.selmetia.app.Selmetia0161.R;
import jp.selmetia.app.Selmetia0161.Util.PlistParser;

/**
 * Implements OnTouchListener only so the menu button can darken while pressed; see onTouch at the
 * end.
 */
public class RallyFragment extends Fragment implements View.OnTouchListener {

	/**
	 * Opaque ARGB colour used to tint the menu icon and the back arrow, and restored when a press
	 * on the menu button ends.
	 */
	private static final int TOOLBAR_TEXT_COLOR = 0xFF11A687;

	private String viewCode;
	/**
	 * Today's date as "yyyy.MM.dd". The string is fixed width and year-first, so String.compareTo
	 * orders these dates like the calendar; every date comparison in this class relies on the
	 * plist dates using the same pattern.
	 */
	private String day;
	/**
	 * Position in the sorted eventArray of the first event that is not yet over; the event list
	 * scrolls to it.
	 */
	private int index;
	private ArrayList<Object> eventArray;
	private HashMap<String, String> fileNames;
	private HashMap<String, Object> rallyPresentDictionary;
	private ArrayList<Object> rallyPresentArray;
	private TextView pointLabel;
	private ListView eventListView;
	private ListView rallyPresentListView;
	private FrameLayout noDataView;
	private FrameLayout noDataView2;
	private MainActivity mainActivity;
	private int width;
	private int height;
	private float factor;
	/**
	 * Debounce flag. setLock sets it and clears it 500 ms later, and every tap handler returns
	 * early while it is true.
	 */
	private boolean locked = false;
	private ArrayAdapter<Object> adapter = null;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rally, container, false);
		final RallyFragment that = this;

        // The size comes from the activity's container, so mainActivity must already be set by
        // onAttach. If the container has not been laid out yet, width is 0, factor becomes 0 and
        // every scaled size collapses to zero.
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
		// Scale against a 320-wide design. For example, width 640 gives factor 2.0, so an event
		// row of 44 becomes 88 px.
		factor = width / 320.0f;

		TextView titleLabel = (TextView)rootView.findViewById(R.id.title_label);
		// getTextSize returns pixels, so the scaled size is set with COMPLEX_UNIT_PX; this keeps
		// density scaling from being applied a second time.
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

		FrameLayout toolbar = (FrameLayout)rootView.findViewById(R.id.toolbar);
        // Only the toolbar's height is scaled; the layout width it declares is kept.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int) (toolbar.getLayoutParams().height * factor)));

		ImageButton menuButton = (ImageButton) rootView.findViewById(R.id.menu_button);
		// SRC_IN keeps the icon's alpha shape and fills it with the toolbar colour.
		menuButton.setColorFilter(TOOLBAR_TEXT_COLOR, PorterDuff.Mode.SRC_IN);
		menuButton.setLayoutParams(new FrameLayout.LayoutParams((int) (menuButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
		menuButton.setPadding((int) (menuButton.getPaddingLeft() * factor), 0, (int) (menuButton.getPaddingRight() * factor), 0);
		// onTouch returns false, so the click listener below still receives the tap after the tint
		// changes.
		menuButton.setOnTouchListener(this);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
                if(locked) {
					return;
				}
                // The lock is taken before the menu opens, so a double tap cannot open it twice.
                setLock();
				mainActivity.showMenu();
			}
		});

		Button backButton = (Button)rootView.findViewById(R.id.back_button);
		Bitmap backImage = BitmapFactory.decodeResource(mainActivity.getResources(),  R.drawable.right_arrow);
		// 画像の向きを上下左右逆さまに変更
		Matrix flipMatrix = new Matrix();
		// A 180-degree rotation turns the right-pointing arrow into a back arrow that points left.
		flipMatrix.postRotate(180);
		Bitmap rotatedBitmap = Bitmap.createBitmap(backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), flipMatrix, true);
		// 画像の色を指定の色に置き換える
		Canvas canvas = new Canvas(rotatedBitmap);
		// SRC_IN tints only the pixels that are already opaque, so the arrow's transparent
		// background stays transparent.
		canvas.drawColor(TOOLBAR_TEXT_COLOR, PorterDuff.Mode.SRC_IN);
		Drawable d1 = new BitmapDrawable(mainActivity.getResources(), rotatedBitmap);
		// setCompoundDrawables uses the drawable's own bounds, so bounds must be set first. They
		// are a third of the bitmap size times factor; for example, a 60 px image at factor 1.5
		// gets 30 px.
		d1.setBounds(0, 0, (int)(rotatedBitmap.getWidth() * factor / 3f), (int)(rotatedBitmap.getHeight() * factor / 3f));
		backButton.setCompoundDrawables(d1, null, null, null);

		backButton.setLayoutParams(new FrameLayout.LayoutParams((int) (backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
		backButton.setPadding((int) (backButton.getPaddingLeft() * factor), 0, (int) (backButton.getPaddingRight() * factor), 0);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);

		TextView noDataLabel = (TextView)rootView.findViewById(R.id.no_data_label);
		noDataLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, noDataLabel.getTextSize() * factor);
		TextView noDataLabel2 = (TextView)rootView.findViewById(R.id.no_data_label2);
		noDataLabel2.setTextSize(TypedValue.COMPLEX_UNIT_PX, noDataLabel2.getTextSize() * factor);

		LinearLayout eventLeadView = (LinearLayout)rootView.findViewById(R.id.event_lead_view);
		eventLeadView.setLayoutParams(new LinearLayout.LayoutParams(eventLeadView.getLayoutParams().width, (int) (eventLeadView.getLayoutParams().height * factor)));

		TextView eventLeadLabel = (TextView) rootView.findViewById(R.id.event_lead_label);
		eventLeadLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, eventLeadLabel.getTextSize() * factor);

		LinearLayout rallyLeadView = (LinearLayout)rootView.findViewById(R.id.rally_lead_view);
		rallyLeadView.setLayoutParams(new LinearLayout.LayoutParams(rallyLeadView.getLayoutParams().width, (int) (rallyLeadView.getLayoutParams().height * factor)));

		TextView pointExchangeLabel = (TextView) rootView.findViewById(R.id.point_exchange_label);
		pointExchangeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, pointExchangeLabel.getTextSize() * factor);

		TextView currentPointLabel = (TextView)rootView.findViewById(R.id.current_point_label);
		currentPointLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentPointLabel.getTextSize() * factor);

		pointLabel = (TextView)rootView.findViewById(R.id.point_label);
		pointLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, pointLabel.getTextSize() * factor);

		TextView pointLeadLabel = (TextView)rootView.findViewById(R.id.point_lead_label);
		pointLeadLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, pointLeadLabel.getTextSize() * factor);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
                if(locked) {
					return;
				}
                setLock();
				// that is the fragment itself; inside the listener, this would be the listener.
				mainActivity.removeModal(that);
			}
		});

		menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));

		fileNames = mainActivity.fileNames;

        // A missing data file or a missing key throws inside this block and ends setup at that
        // point. The views after it stay unfilled, while onFragmentChanged still runs and the view
        // is still returned.
        try {
            // A pushed instance takes its view code from its arguments and hides the menu button.
            // A root instance takes the activity's current view code and hides the back button.
            if(getArguments() != null && getArguments().getBoolean("pushed", false)) {
                this.viewCode = getArguments().getString("viewCode");
                menuButton.setVisibility(View.INVISIBLE);
            }else {
                this.viewCode = mainActivity.viewCode;
                backButton.setVisibility(View.INVISIBLE);
            }
            // The menu plist is an array of dictionaries. The title comes from the entry whose
            // code matches viewCode; if several match, the last one wins, and if none matches, the
            // layout's text stays.
            ArrayList<Object> menuArray = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir()+"/" + fileNames.get("data:menu")));
            for(int i=0; i<menuArray.size(); i++) {
                if (((String)((HashMap<String, Object>) menuArray.get(i)).get("code")).equals(viewCode)) {
                    titleLabel.setText((String)((HashMap<String, Object>)menuArray.get(i)).get("name"));
                }
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
            Calendar cl = Calendar.getInstance();
            cl.setTimeInMillis(System.currentTimeMillis());
            // SimpleDateFormat also formats in the default zone, so day is the local calendar
            // date.
            cl.setTimeZone(TimeZone.getDefault());
            day = sdf.format(cl.getTime());
            // Sort key: an event with a non-empty date2 whose range from date to date2 includes
            // today is treated as dated today. Equal keys are ordered by numeric itemID. For
            // example, a running event and an event starting today both get today's key; itemIDs
            // "3" and "12" then put 3 first, where string order would put "12" first.
            Comparator<Object> comparator = new Comparator<Object>() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    String date1 = (String)((HashMap<String, Object>)lhs).get("date");
                    String date2 = (String)((HashMap<String, Object>)rhs).get("date");
                    if(day != null) {
                        if(((HashMap<String, Object>) lhs).get("date2") != null && !((String)((HashMap<String, Object>)lhs).get("date2")).equals("")) {
                            if(date1.compareTo(day) <= 0 && day.compareTo((String)((HashMap<String, Object>)lhs).get("date2")) <= 0) {
                                date1 = day;
                            }
                        }
                        if(((HashMap<String, Object>) rhs).get("date2") != null && !((String)((HashMap<String, Object>)rhs).get("date2")).equals("")) {
                            if(date2.compareTo(day) <= 0 && day.compareTo((String)((HashMap<String, Object>)rhs).get("date2")) <= 0) {
                                date2 = day;
                            }
                        }
                    }
                    if(date1.compareTo(date2) == 0) {
                        return Integer.valueOf((String)((HashMap<String, Object>)lhs).get("itemID")).compareTo(Integer.valueOf((String)((HashMap<String, Object>)rhs).get("itemID")));
                    }
                    return date1.compareTo(date2);
                }
            };
            // The events file is registered under "data:" plus the view code.
            eventArray = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir()+"/"+fileNames.get("data:"+viewCode)));
            Collections.sort(eventArray, comparator);
            index = 0;
            // Stops at the first sorted event that starts today or later, or whose date2 is today
            // or later. For example, with start dates past, past, future and no date2, index
            // becomes 2. If every event is over, index ends at the last element; an empty list
            // leaves it at 0.
            for(int i=0; i<eventArray.size(); i++) {
                index = i;
                if(day.compareTo((String)((HashMap<String, Object>)(eventArray.get(i))).get("date")) <= 0) {
                    break;
                }
                if(((HashMap<String, Object>)eventArray.get(i)).get("date2") != null && !((String)((HashMap<String, Object>)eventArray.get(i)).get("date2")).equals("")) {
                    if(day.compareTo((String)((HashMap<String, Object>)eventArray.get(i)).get("date2")) <= 0) {
                        break;
                    }
                }
            }
            // The present dictionary supplies the two lead texts, the rallyPresents array and the
            // caution and completion texts copied into each prize's detail.
            rallyPresentDictionary = (HashMap<String, Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/"+fileNames.get("data:"+viewCode+"Present")));
            eventLeadLabel.setText((String)rallyPresentDictionary.get("eventLead"));
            pointLeadLabel.setText((String)rallyPresentDictionary.get("pointLead"));
            rallyPresentArray = (ArrayList<Object>) rallyPresentDictionary.get("rallyPresents");
            noDataView = (FrameLayout) rootView.findViewById(R.id.no_data_view);
            noDataView2 = (FrameLayout) rootView.findViewById(R.id.no_data_view2);
            eventListView = (ListView) rootView.findViewById(R.id.event_list_view);
            rallyPresentListView = (ListView) rootView.findViewById(R.id.rally_present_list_view);
            // Resource id 0 is never inflated, because getView is overridden and supplies its own
            // layout.
            adapter = new ArrayAdapter<Object>(mainActivity, 0, eventArray) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = convertView;
                    // Sizes are scaled only when a row is first inflated. Recycled rows already
                    // carry the scaled sizes and must not be scaled again.
                    if (view == null) {
                        final LayoutInflater layoutInflater = mainActivity.getLayoutInflater();
                        view = layoutInflater.inflate(R.layout.item_cell, null);
                        view.setLayoutParams(new AbsListView.LayoutParams(width, (int) (44 * factor)));

                        TextView dateLabel = (TextView)view.findViewById(R.id.date_label);
                        dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateLabel.getTextSize() * factor);
                        TextView textLabel = (TextView)view.findViewById(R.id.text_label);
                        textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLabel.getTextSize() * factor);
                    }
                    final HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
                    ((TextView) view.findViewById(R.id.date_label)).setText(item.get("date") + ((item.get("date2") != null && !item.get("date2").equals("")) ? ("〜" + item.get("date2")) : ""));
                    ((TextView) view.findViewById(R.id.text_label)).setText((String) item.get("subject"));
                    ((TextView) view.findViewById(R.id.text_label)).setEllipsize(TextUtils.TruncateAt.END);
                    // The icon key is built from the category, for example
                    // "image:food_colored_icon" for category "food". It falls back to the default
                    // icon when the category is empty or missing, or when no file is registered
                    // under the built key.
                    String iconFile = "image:" + (item.get("category") != null && !item.get("category").equals("") ? item.get("category") : "default") + "_colored_icon";
                    if(fileNames.get(iconFile) == null) {
                        iconFile = "image:default_colored_icon";
                    }
                    ((ImageView)view.findViewById(R.id.icon_image_view)).setImageBitmap(mainActivity.decodeFile(iconFile));

					// Thumbnails are looked up per item under the view code's folder. The labels'
					// weight becomes 149 when a thumbnail is shown and 217 when it is not.
					final String attachedImageFileName = "image:" + viewCode + "/" + item.get("itemID") + "_thumbnail";
					LinearLayout attachedView = (LinearLayout)view.findViewById(R.id.attached_view);
					LinearLayout labelsView = (LinearLayout)view.findViewById(R.id.labels_view);
					if(fileNames.get(attachedImageFileName) != null) {
						attachedView.setVisibility(View.VISIBLE);
						((ImageView)view.findViewById(R.id.attached_image_view)).setImageBitmap(mainActivity.decodeFile(attachedImageFileName));
						LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) labelsView.getLayoutParams();
						param.weight = 149;
						labelsView.setLayoutParams(param);
					}else {
                        attachedView.setVisibility(View.GONE);
                        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) labelsView.getLayoutParams();
                        param.weight = 217;
                        labelsView.setLayoutParams(param);
					}

                    // Uses the same effective date as the comparator. Rows dated today, or running
                    // through today, get a light grey background. The transparent branch resets
                    // recycled rows that were grey before.
                    String tmpDate = (String) item.get("date");
                    if(day != null) {
                        if(item.get("date2") != null && !item.get("date2").equals("")) {
                            if(tmpDate.compareTo(day) <= 0 && day.compareTo((String) item.get("date2")) <= 0) {
                                tmpDate = day;
                            }
                        }
                        if(day.equals(tmpDate)) {
                            view.setBackgroundColor(Color.rgb(242,242,242));
                        }else {
                            view.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                    return view;
                }

                @Override
                public boolean isEnabled(int position) {
                    return true;
                }
            };
            eventListView.setAdapter(adapter);
            eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if(locked) {
						return;
					}
                    // Also respects the activity-wide lock, not only this fragment's lock.
                    if (mainActivity.locked) {
                        return;
                    }
                    setLock();
                    HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
                    final ArticleFragment fragment = new ArticleFragment();
                    final Bundle bundle = new Bundle();
                    // The item's HashMap is passed whole as a Serializable, together with the view
                    // code, so the article screen can render it.
                    bundle.putSerializable("article", item);
                    bundle.putBoolean("pushed", true);
                    bundle.putString("viewCode", viewCode);
                    fragment.setArguments(bundle);
                    mainActivity.addModal(fragment);
                }
            });
            if(eventArray.size() > 0) {
                // Scrolls so that the first event not yet over sits at the top.
                eventListView.setSelection(index);
            }
            noDataView.setVisibility(eventArray.size() > 0? View.GONE : View.VISIBLE);
            // loadData needs rallyPresentArray, noDataView2 and rallyPresentListView, so it must
            // run after they are assigned above.
            loadData();
            menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));
        }catch(FileNotFoundException e) {
        }catch(NullPointerException e) {
        }

		// Only the root screen notifies the activity; a pushed instance does not.
		if(getArguments() == null || !getArguments().getBoolean("pushed", false)) {
			mainActivity.onFragmentChanged();
		}
		return rootView;
    }
	
	/**
	 * Builds a fresh prize adapter on each call, so calling it again picks up new exchange state
	 * and a new point total. present.plist maps "viewCode:itemID" to a non-empty value for each
	 * prize already exchanged. If the file is missing, the map is empty and every prize shows as
	 * not exchanged.
	 */
	public void loadData() {
		HashMap<String, Object> dictionary;
		try {
            dictionary = (HashMap<String, Object>)new PlistParser().parse(mainActivity.openFileInput("present.plist"));
        }catch(FileNotFoundException e) {
            dictionary = new HashMap<String, Object>();
        }
        final HashMap<String, Object> finalDictionary = dictionary;
        rallyPresentListView.setAdapter(new ArrayAdapter<Object>(mainActivity, 0, rallyPresentArray) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                final HashMap<String, Object> item = (HashMap<String, Object>)getItem(position);
                if (view == null || view.getId() != R.layout.rally_present_cell) {
                    final LayoutInflater layoutInflater = mainActivity.getLayoutInflater();
                    view = layoutInflater.inflate(R.layout.rally_present_cell, null);

                    TextView subjectLabel = (TextView)view.findViewById(R.id.subject_label);
                    subjectLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, subjectLabel.getTextSize() * factor);
                    TextView expireLabel = (TextView)view.findViewById(R.id.expire_label);
                    expireLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, expireLabel.getTextSize() * factor);
                    TextView codeLabel = (TextView)view.findViewById(R.id.code_label);
                    codeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, codeLabel.getTextSize() * factor);
                    Button setButton = (Button)view.findViewById(R.id.set_button);
                    setButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, setButton.getTextSize() * factor);
                }

                // Prize thumbnails sit under the view code plus "Present". INVISIBLE rather than
                // GONE keeps the image's space, so the text stays aligned across rows.
                final String attachedImageFileName = "image:" + viewCode + "Present/" + item.get("itemID") + "_thumbnail";
                ImageView attachedImageView = (ImageView)view.findViewById(R.id.attached_image_view);
                if(fileNames.get(attachedImageFileName) != null) {
                    attachedImageView.setVisibility(View.VISIBLE);
                    attachedImageView.setImageBitmap(mainActivity.decodeFile(attachedImageFileName));
                }else {
                    attachedImageView.setVisibility(View.INVISIBLE);
                }

                // Each prize row is 320 by 80 design units, scaled by factor.
                view.setLayoutParams(new AbsListView.LayoutParams((int)(320 * factor), (int)(80 * factor)));

                ((TextView)view.findViewById(R.id.subject_label)).setText((String)item.get("subject"));
                ((TextView)view.findViewById(R.id.subject_label)).setEllipsize(TextUtils.TruncateAt.END);
                ((TextView)view.findViewById(R.id.expire_label)).setText("有効期限：" + item.get("expire"));
                ((TextView)view.findViewById(R.id.expire_label)).setVisibility(((String)item.get("expire")).equals("") ? View.INVISIBLE : View.VISIBLE);
                ((TextView)view.findViewById(R.id.expire_label)).setEllipsize(TextUtils.TruncateAt.END);
                ((TextView)view.findViewById(R.id.code_label)).setEllipsize(TextUtils.TruncateAt.END);
                // A non-empty entry for this prize hides the required-points text and labels the
                // button as exchanged. Otherwise the button shows details and the row shows the
                // points needed.
                if(finalDictionary.get(viewCode + ":" + item.get("itemID")) != null && !finalDictionary.get(viewCode + ":" + item.get("itemID")).equals("")) {
                    ((TextView)view.findViewById(R.id.code_label)).setVisibility(View.INVISIBLE);
                    ((Button)view.findViewById(R.id.set_button)).setText("交換済");
                }else {
                    ((TextView)view.findViewById(R.id.code_label)).setVisibility(View.VISIBLE);
                    ((TextView)view.findViewById(R.id.code_label)).setText("必要ポイント：" + item.get("rallyPresent_point"));
                    ((Button)view.findViewById(R.id.set_button)).setText("詳細");
                }

                ((Button)view.findViewById(R.id.set_button)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if(locked) {
                            return;
                        }
                        setLock();
                        // The item is copied before the shared caution and completion texts are
                        // added, so the item held by the list stays unchanged.
                        HashMap<String, Object> couponDictionary = new HashMap<String, Object>(item);
                        couponDictionary.put("caution", rallyPresentDictionary.get("caution"));
                        couponDictionary.put("caution2", rallyPresentDictionary.get("caution2"));
                        couponDictionary.put("cautionTitle", rallyPresentDictionary.get("cautionTitle"));
                        couponDictionary.put("complete", rallyPresentDictionary.get("complete"));
                        couponDictionary.put("completeTitle", rallyPresentDictionary.get("completeTitle"));
                        final PresentFragment fragment = new PresentFragment();
                        final Bundle bundle = new Bundle();
                        bundle.putSerializable("coupon", couponDictionary);
                        bundle.putBoolean("pushed", true);
						bundle.putString("viewCode", viewCode);
                        fragment.setArguments(bundle);
                        mainActivity.addModal(fragment);
                    }
                });

                return view;
            }

            @Override
            public boolean isEnabled(int position) {
                // Rows themselves do not respond to taps; only each row's button does.
                return false;
            }
        });
        // The prize empty-state view appears only when rallyPresents is empty.
        noDataView2.setVisibility(rallyPresentArray.size() > 0 ? View.GONE : View.VISIBLE);
        HashMap<String, Object> rallyPointsDictionary;
        try {
            // Any failure while reading the points file, not only a missing file, falls back to an
            // empty map.
            rallyPointsDictionary = (HashMap<String, Object>)new PlistParser().parse(mainActivity.openFileInput("_rally.plist"));
        }catch(Exception e) {
            rallyPointsDictionary = new HashMap<String, Object>();
        }
        // For example, a stored points value of 150 shows "150ポイント"; with no points key it shows
        // 0.
        pointLabel.setText((rallyPointsDictionary.get("points") != null ? rallyPointsDictionary.get("points") : "0") + "ポイント");
    }
	
	@Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        // Opening slides in from the right and closing slides back the other way; any other
        // transition uses the default.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            }
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left); 
        }
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
            }
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right); 
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * The Handler is bound to the calling thread's looper; every caller here is a click handler on
     * the main thread. Each call posts its own reset, so the flag clears 500 ms after the call
     * that set it.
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

    @Override
	public void onAttach(Activity activity){
    	super.onAttach(activity);
    	// The host must be a MainActivity; any other activity type fails this cast.
    	mainActivity = (MainActivity)activity;
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// On press the icon is covered with translucent black (alpha 100 of 255), and on release
		// the toolbar tint is restored.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			((ImageView)v).setColorFilter(Color.argb(100, 0, 0, 0));
		}else if(event.getAction() == MotionEvent.ACTION_UP) {
			((ImageView)v).setColorFilter(TOOLBAR_TEXT_COLOR, PorterDuff.Mode.SRC_IN);
		}
		// Returning false leaves the event unconsumed, so the normal click handling still runs.
		return false;
	}
}

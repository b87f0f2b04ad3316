/*
 * Shows one exchangeable coupon or rally-points present, with every layout size scaled from a
 * 320px-wide design to the container width. onCreateView reads the coupon from the caller's
 * arguments when pushed, otherwise from a plist named in the activity's file map. It also reads
 * the menu list for the title and present.plist for exchange IDs already issued. The present
 * button leads through openCoupon's confirm dialog to showCoupon, which issues a random 9-digit
 * ID, stores it under viewCode:itemID, deducts rally points when the coupon has a point price, and
 * calls setPresent on close to disable the button. A shared 500 ms lock field throttles every
 * click handler here.
 */
package jp.selmetia.app.Selmetia0161.Generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0161.Global.RallyFragment;
import jp.selmetia.app.Selmetia0161.MainActivity;
import jp.selmetia.app.Selmetia0161.R;
import jp.selmetia.app.Selmetia0161.Util.PlistParser;
import jp.selmetia.app.Selmetia0161.Util.PlistWriter;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Implements OnTouchListener only to tint the menu icon while it is pressed; see onTouch.
 */
public class PresentFragment extends Fragment implements OnTouchListener {

	private MainActivity mainActivity;
	private String viewCode;
	private int width, height;
	/**
	 * Container width divided by 320; each size, margin, padding and text size read from the
	 * layout is multiplied by it.
	 */
	private float factor;
	
	/**
	 * Holds keys such as text, subject, caution, itemID, expire and the optional
	 * rallyPresent_point price read by the methods below.
	 */
	private HashMap<String, String> coupon = null;
	/**
	 * Set by setLock for 500 ms; each click handler returns early while it is true.
	 */
	private boolean locked = false;
	/**
	 * Exchange IDs already issued, keyed by viewCode:itemID and mirrored in present.plist; stays
	 * null if loading in onCreateView throws.
	 */
	private HashMap<String, String> present;
	
	private HashMap<String, String> fileNames;
	private TextView idLabel;
	private Button presentButton;
	private TextView caution2TextView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final PresentFragment thisFragment = this;
		View rootView = inflater.inflate(R.layout.fragment_present, container, false);
		
		// mainContainer must already be laid out: a zero width makes factor 0 and collapses every
		// scaled size. A width of 640 gives factor 2.0, so a 44px toolbar becomes 88px.
		width = mainActivity.mainContainer.getWidth();
		height = mainActivity.mainContainer.getHeight();
		// Layout sizes are designed for a 320px wide screen and scaled by this factor
		factor = width / 320f;
		
		FrameLayout toolbar = (FrameLayout)rootView.findViewById(R.id.toolbar);
		// Only the height is scaled; the width from the layout is kept as is.
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(
				toolbar.getLayoutParams().width,
				(int)(toolbar.getLayoutParams().height * factor)
		));
		
		TextView titleLabel = (TextView)rootView.findViewById(R.id.title_label);
		// getTextSize returns pixels, so setting the result in COMPLEX_UNIT_PX scales the rendered
		// size exactly once.
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);
		
		TextView subjectLabel = (TextView)rootView.findViewById(R.id.subject_label);
		subjectLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, subjectLabel.getTextSize()* factor);
		// Margins are read from the inflated params inside this call, before the new params
		// replace them.
		LinearLayout.LayoutParams subjectLabelLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		subjectLabelLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		subjectLabelLayoutParams.setMargins(
				(int)(((MarginLayoutParams)subjectLabel.getLayoutParams()).leftMargin * factor),
				(int)(((MarginLayoutParams)subjectLabel.getLayoutParams()).topMargin * factor),
				(int)(((MarginLayoutParams)subjectLabel.getLayoutParams()).rightMargin * factor),
				(int)(((MarginLayoutParams)subjectLabel.getLayoutParams()).bottomMargin * factor)
		);
		subjectLabel.setLayoutParams(subjectLabelLayoutParams);
		
		TextView textView = (TextView)rootView.findViewById(R.id.text_view);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize()* factor);

		idLabel = (TextView)rootView.findViewById(R.id.id_label);
		idLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, idLabel.getTextSize()* factor);
		
		caution2TextView = (TextView)rootView.findViewById(R.id.caution2_text_view);
		caution2TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, caution2TextView.getTextSize()* factor);
		
		presentButton = (Button)rootView.findViewById(R.id.present_button);
		presentButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, presentButton.getTextSize() * factor);
		presentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) {
					return;
				}
				// Locking before the dialog opens stops a quick second tap from opening a second
				// dialog.
				setLock();
				openCoupon();
			}
		});
		
		final FrameLayout lineView = (FrameLayout)rootView.findViewById(R.id.line_view);
		LinearLayout.LayoutParams lineViewLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				(int)(lineView.getLayoutParams().height * factor)
		);
		lineViewLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		lineViewLayoutParams.setMargins(
				(int)(((MarginLayoutParams)lineView.getLayoutParams()).leftMargin * factor),
				(int)(((MarginLayoutParams)lineView.getLayoutParams()).topMargin * factor),
				(int)(((MarginLayoutParams)lineView.getLayoutParams()).rightMargin * factor),
				(int)(((MarginLayoutParams)lineView.getLayoutParams()).bottomMargin * factor)
		);
		lineView.setLayoutParams(lineViewLayoutParams);
		
		ImageButton menuButton = (ImageButton)rootView.findViewById(R.id.menu_button);
		menuButton.setColorFilter(0xFF11A687, PorterDuff.Mode.SRC_IN);
		menuButton.setLayoutParams(new FrameLayout.LayoutParams(
				(int)(menuButton.getLayoutParams().width * factor),
				ViewGroup.LayoutParams.MATCH_PARENT
		));
		menuButton.setPadding(
				(int)(menuButton.getPaddingLeft() * factor),
				0,
				(int)(menuButton.getPaddingRight() * factor),
				0
		);
		// onTouch returns false, so this click listener still fires after the tint change.
		menuButton.setOnTouchListener(this);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) {
					return;
				}
				setLock();
				mainActivity.showMenu();
			}
		});
		
		Button backButton = (Button)rootView.findViewById(R.id.back_button);
		// The right arrow is rotated 180 degrees into a back arrow, and SRC_IN keeps only its
		// shape while filling it green. Its bounds are a third of the bitmap size times factor, so
		// a 60px bitmap at factor 2 is drawn at 40px.
		Bitmap srcBitmap = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
		Matrix matrix = new Matrix();
		matrix.postRotate(180);
		Bitmap backIcon = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
		Canvas c = new Canvas(backIcon);
		c.drawColor(0xFF11A687, PorterDuff.Mode.SRC_IN);
		Drawable img = new BitmapDrawable(mainActivity.getResources(), backIcon);
		img.setBounds(0, 0, (int)(backIcon.getWidth() * factor / 3), (int)(backIcon.getHeight() * factor / 3));
		backButton.setCompoundDrawables(img, null, null, null);
		backButton.setLayoutParams(new FrameLayout.LayoutParams(
				(int)(backButton.getLayoutParams().width * factor),
				ViewGroup.LayoutParams.MATCH_PARENT
		));
		backButton.setPadding(
				(int)(backButton.getPaddingLeft() * factor),
				0,
				(int)(backButton.getPaddingRight() * factor),
				0
		);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
		backButton.setOnClickListener(new View.OnClickListener() {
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
			// When pushed, the caller supplies viewCode and usually the coupon, and back replaces
			// the menu button; otherwise the activity's current viewCode is used and back is
			// hidden.
			if (getArguments() != null && getArguments().getBoolean("pushed", false)) {
				this.viewCode = getArguments().getString("viewCode");
				menuButton.setVisibility(View.INVISIBLE);
				coupon = (HashMap<String, String>)getArguments().getSerializable("coupon");
			} else {
				this.viewCode = mainActivity.viewCode;
				backButton.setVisibility(View.INVISIBLE);
			}
			// Reached when not pushed, or when pushed without a coupon argument.
			if (coupon == null) {
				coupon = (HashMap<String, String>)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:" + viewCode)));
			}
			ArrayList<HashMap<String, String>> menuList = (ArrayList<HashMap<String, String>>)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
			// The menu entry whose code matches viewCode names the title; if several match the
			// last wins, and if none match the layout text stays.
			for (int i = 0; i < menuList.size(); i++) {
				if (menuList.get(i).get("code").equals(viewCode)) {
					titleLabel.setText(menuList.get(i).get("name"));
				}
			}
			if (coupon.get("subject") == null || coupon.get("subject").equals("")) {
				subjectLabel.setVisibility(View.GONE);
			} else {
				subjectLabel.setText(coupon.get("subject"));
			}
			textView.setText(coupon.get("text"));
			caution2TextView.setText(coupon.get("caution2"));
			Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
			String imageKey;
			// Point coupons use a per-item image under viewCode + "Present/" + itemID; others use
			// the first image of the view.
			boolean point = coupon.get("rallyPresent_point") != null;
			if (point) {
				imageKey = "image:" + viewCode + "Present/" + coupon.get("itemID");
			} else {
				imageKey = "image:" + viewCode + "/1";
			}
			ImageButton imageButton = (ImageButton)rootView.findViewById(R.id.image_button);
			if (fileNames.get(imageKey) != null) {
				Bitmap bitmap = mainActivity.decodeFile(imageKey);
				int w = imageButton.getLayoutParams().width;
				int h = imageButton.getLayoutParams().height;
				// Fit the image into the button's box while keeping its aspect ratio
				if (bitmap.getHeight() < bitmap.getWidth() * 0.75f) {
					h = bitmap.getHeight() * w / bitmap.getWidth();
				} else {
					w = bitmap.getWidth() * h / bitmap.getHeight();
				}
				imageButton.setImageBitmap(bitmap);
				// The fitted size is in design units, so factor is applied only here.
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
						(int)(w * factor),
						(int)(h * factor)
				);
				layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				layoutParams.setMargins(
						(int)(((MarginLayoutParams)imageButton.getLayoutParams()).leftMargin * factor),
						(int)(((MarginLayoutParams)imageButton.getLayoutParams()).topMargin * factor),
						(int)(((MarginLayoutParams)imageButton.getLayoutParams()).rightMargin * factor),
						(int)(((MarginLayoutParams)imageButton.getLayoutParams()).bottomMargin * factor)
				);
				imageButton.setLayoutParams(layoutParams);
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (locked) {
							return;
						}
						// The activity-wide lock is checked as well, so taps are ignored while the
						// activity is locked.
						if (mainActivity.locked) {
							return;
						}
						setLock();
						Bundle arguments = new Bundle();
						Fragment fragment = new ImageFragment();
						// The image key becomes the code that ImageFragment receives.
						arguments.putSerializable("code", imageKey);
						arguments.putBoolean("pushed", true);
						fragment.setArguments(arguments);
						mainActivity.addModal(fragment);
					}
				}); 
			} else {
				imageButton.setVisibility(View.GONE);
			}
			
			// Starts empty, so until present.plist exists no coupon counts as issued.
			present = new HashMap<String, String>();
			if (mainActivity.getFileStreamPath("present.plist").exists()) {
				present = (HashMap<String, String>)new PlistParser().parse(mainActivity.openFileInput("present.plist"));
			}
		} catch (FileNotFoundException e) {
			// Without its coupon or menu data there is nothing to exchange.
			presentButton.setEnabled(false);
		}
		
		menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));
		
		// Only a fragment that is not pushed notifies the activity of the change.
		if (getArguments() == null || !getArguments().getBoolean("pushed", false)) {
			mainActivity.onFragmentChanged();
		}		
		// This must run after coupon and present are loaded, since it reads both. present is set
		// last, so it is null when loading failed.
		if (present != null) {
			setPresent();
		}
		return rootView;
	}
	
	/**
	 * Returns digits only, as a string, so leading zeros are kept in the ID.
	 */
	private String randomNumber(int length) {
		return RandomStringUtils.randomNumeric(length);
	}
	
	/**
	 * Cancel does nothing; the lock set before this call expires on its own.
	 */
	private void openCoupon() {
		new AlertDialog.Builder(mainActivity)
		.setTitle(coupon.get("cautionTitle"))
		.setMessage(coupon.get("caution"))
		.setNegativeButton(getString(R.string.キャンセル), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.setPositiveButton(getString(R.string.引換), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showCoupon();
			}
		})
		.show();
	}
	
	@SuppressWarnings("unchecked")
	private void showCoupon() {
		// points stays 0 when the rally file or its value cannot be read, so such a point coupon
		// passes only if its price is 0 or less.
		boolean point = coupon.get("rallyPresent_point") != null;
		int points = 0;
		HashMap<String, String> rally = new HashMap<String, String>();
		if (point) {
			try {
				rally = (HashMap<String, String>)new PlistParser().parse(mainActivity.openFileInput("_rally.plist"));
				try {
					points = Integer.parseInt(rally.get("points"), 10);
				} catch (Exception e) {
				}
			} catch (Exception e) {
			}
		}
		// Both conditions are checked again because stored state may have changed since setPresent
		// ran; 120 points against a price of 100 passes.
		if (present.get(viewCode + ":" + coupon.get("itemID")) == null && (!point || points >= Integer.parseInt(coupon.get("rallyPresent_point")))) {
			final String number = randomNumber(9);
			new AlertDialog.Builder(mainActivity)
			.setTitle(coupon.get("completeTitle"))
			.setMessage(
					coupon.get("complete") +
					"\n\n" +
					getString(R.string.有効期限) +
					coupon.get("expire") +
					"\n\n" +
					getString(R.string.引換ID) +
					number
			)
			.setNegativeButton(getString(R.string.閉じる), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setPresent();
				}
			})
			.show();
			// The ID is stored and saved right after the dialog is shown, not when it closes, so a
			// second press finds the key and issues nothing even if setPresent never ran.
			present.put(viewCode + ":" + coupon.get("itemID"), number);
			new PlistWriter().write(mainActivity, present, "present.plist");
			if (point) {
				// The price is subtracted from the points read above and written back: 120 - 100
				// leaves 20.
				rally.put("points", String.valueOf(points - Integer.parseInt(coupon.get("rallyPresent_point"), 10)));
				new PlistWriter().write(mainActivity, rally, "_rally.plist");
				// If a RallyFragment is showing in the main container, it reloads so its points
				// match the new file.
				Fragment fragment = mainActivity.getSupportFragmentManager().findFragmentById(mainActivity.mainContainer.getId());
				if (fragment instanceof RallyFragment) {
					((RallyFragment)fragment).loadData();
				}
			}
		}
	}
	
	private void setPresent() {
		// Three outcomes: not issued and affordable enables the button; a point price above the
		// stored points disables it with a shortage label; already issued disables it and shows
		// the stored ID and the second caution text.
		if (present.get(viewCode + ":" + coupon.get("itemID")) == null) {
			boolean point = coupon.get("rallyPresent_point") != null;
			int points = 0;
			if (point) {
				try {
					HashMap<String, String> rally = (HashMap<String, String>)new PlistParser().parse(mainActivity.openFileInput("_rally.plist"));
					points = Integer.parseInt(rally.get("points"), 10);
				} catch (Exception e) {
				}
			}
			if (point && points < Integer.parseInt(coupon.get("rallyPresent_point"), 10)) {
				presentButton.setEnabled(false);
				// A zero-duration AlphaAnimation with fillAfter keeps the view dimmed at 0.3; the
				// 1.0 version in the other branches clears a previous dim.
				AlphaAnimation alpha = new AlphaAnimation(0.3f, 0.3f);
				alpha.setDuration(0);
				alpha.setFillAfter(true);
				presentButton.startAnimation(alpha);
				presentButton.setText(getString(R.string.ポイント不足));
			} else {
				presentButton.setEnabled(true);
				AlphaAnimation alpha = new AlphaAnimation(1.0f, 1.0f);
				alpha.setDuration(0);
				alpha.setFillAfter(true);
				presentButton.startAnimation(alpha);
			}
		} else {
			presentButton.setEnabled(false);
			AlphaAnimation alpha = new AlphaAnimation(0.3f, 0.3f);
			alpha.setDuration(0);
			alpha.setFillAfter(true);
			presentButton.startAnimation(alpha);
			idLabel.setText(getString(R.string.引換ID) + present.get(viewCode + ":" + coupon.get("itemID")));
			idLabel.setVisibility(View.VISIBLE);
			caution2TextView.setVisibility(View.VISIBLE);
		}
	}
	
	// Ignores further taps for a short moment to prevent double actions
	private void setLock() {
		locked = true;
		// The Handler posts to the thread that calls setLock, so locked is cleared after 500 ms on
		// that same thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				locked = false;
			}
		}, 500);
	}

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Slides in from the right when opened and out to the right when closed; any other
        // transition uses the default.
        if(transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN && enter) {
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
        } else if(transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE && !enter) {
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onCreateView reads mainActivity immediately, so attaching to another activity type fails
		// here with a ClassCastException.
		mainActivity = (MainActivity)activity;
	}

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Press darkens the icon with a translucent black filter; release restores the green tint
        // set in onCreateView.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
        	((ImageView)view).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
        	((ImageView)view).setColorFilter(0xFF11A687, PorterDuff.Mode.SRC_IN);
        }
        return false;
    } 
	
}

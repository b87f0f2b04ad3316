/*
 * Shows a web page in a modal screen with its own close, back and forward buttons. onCreateView
 * reads the "url" argument and loads "plist/ParametersCommon.plist" into parameters. It then
 * configures a WebView whose client callbacks toggle mainActivity.loading and refresh the back and
 * forward buttons through setNavigation. mailto: and tel: links go to other apps instead of
 * loading, and geolocation requests are put to the user in a dialog. goBack lets outside callers
 * step back through the page history and closes the modal when no history is left.
 */
package jp.selmetia.app.Selmetia0161.Generic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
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
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0161.MainActivity;
import jp.selmetia.app.Selmetia0161.R;
import jp.selmetia.app.Selmetia0161.Util.PlistParser;

public class WebViewFragment extends Fragment implements View.OnTouchListener {
    public HashMap<String, String> parameters;
    private MainActivity mainActivity;
    private WebView webView;
    /**
     * These are fields because the WebView callbacks and setNavigation enable, disable and show
     * them after onCreateView has returned.
     */
    private ImageButton backButton;
    private ImageButton forwardButton;
    private float factor;
    private boolean locked = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        final Fragment fragment = this;

        // Here factor comes from the display width rather than from a container: a 720 px display
        // gives 2.25.
        factor = mainActivity.getDisplaySize().x / 320f;
        LinearLayout navigationView = (LinearLayout) view.findViewById(R.id.navigation_view);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                navigationView.getLayoutParams().width,
                (int) (navigationView.getLayoutParams().height * factor));
        navigationView.setLayoutParams(layoutParams);
        final TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);
        // getArguments() must be non-null and carry "url", because no default is supplied.
        String url = getArguments().getString("url");

        final ImageButton closeButton = (ImageButton) view.findViewById(R.id.close_button);
        closeButton.setColorFilter(0xFF11A687, PorterDuff.Mode.SRC_IN);
        closeButton.setOnTouchListener(this);
        // Closing hands this fragment to mainActivity.removeModal, behind the same 500 ms tap lock
        // as the other buttons.
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (locked) return;
                setLock();
                mainActivity.removeModal(fragment);
            }
        });
        backButton = (ImageButton) view.findViewById(R.id.back_button);
        backButton.setColorFilter(0xFF11A687, PorterDuff.Mode.SRC_IN);
        backButton.setOnTouchListener(this);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (locked) return;
                setLock();
                // Both buttons are disabled until the next page callback runs setNavigation, so
                // further presses cannot stack extra navigations.
                if (webView.canGoBack()) {
                    backButton.setEnabled(false);
                    forwardButton.setEnabled(false);
                    webView.goBack();
                }
            }
        });
        forwardButton = (ImageButton) view.findViewById(R.id.forward_button);
        forwardButton.setColorFilter(0xFF11A687, PorterDuff.Mode.SRC_IN);
        forwardButton.setOnTouchListener(this);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (locked) return;
                setLock();
                if (webView.canGoForward()) {
                    backButton.setEnabled(false);
                    forwardButton.setEnabled(false);
                    webView.goForward();
                }
            }
        });
        // Both start hidden; setNavigation shows each one only when the history allows a step in
        // that direction.
        backButton.setVisibility(View.INVISIBLE);
        forwardButton.setVisibility(View.INVISIBLE);
        try {
            AssetManager asset = getResources().getAssets();
            // Parsing comes first in the try, so if this asset cannot be opened, the IOException
            // also skips all WebView setup and the page load.
            parameters = (HashMap<String, String>)new PlistParser().parse(asset.open("plist/ParametersCommon.plist"));
            // webView is assigned only inside the try, and the back and forward listeners,
            // setNavigation and goBack all use it.
            webView = (WebView) view.findViewById(R.id.web_view);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true stops the WebView from loading mailto: and tel: links; an
                    // ACTION_VIEW intent passes them to whatever app handles that scheme.
                    if (url.startsWith("mailto:") || url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                    // Every other link loads in place (returning false), with the loading
                    // indicator shown and navigation disabled until onPageFinished or
                    // onReceivedTitle runs.
                    mainActivity.loading.setVisibility(View.VISIBLE);
                    backButton.setEnabled(false);
                    forwardButton.setEnabled(false);
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Both this and onReceivedTitle hide the indicator and call setNavigation, so
                    // the buttons recover whichever of the two callbacks arrives.
                    titleLabel.setText(webView.getTitle());
                    mainActivity.loading.setVisibility(View.INVISIBLE);
                    setNavigation();
                }

                @Override
                public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    mainActivity.loading.setVisibility(View.INVISIBLE);
                    // Retry reloads the failing URL in the same view, and Cancel only closes the
                    // dialog.
                    new AlertDialog.Builder(mainActivity)
                            .setTitle(getString(R.string.接続に失敗しました))
                            .setPositiveButton(getString(R.string.リトライ), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    view.loadUrl(failingUrl);
                                }
                            })
                            .setNegativeButton(getString(R.string.キャンセル), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                    // Each of the three dialog paths invokes the callback with retain set to
                    // false, so the choice is not remembered: OK allows, while Cancel and
                    // dismissing the dialog deny.
                    new AlertDialog.Builder(mainActivity)
                            .setMessage(origin + " が現在地の利用を求めています")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.invoke(origin, true, false);
                                }
                            })
                            .setNegativeButton(getString(R.string.キャンセル), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.invoke(origin, false, false);
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    callback.invoke(origin, false, false);
                                }
                            })
                            .show();
                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    titleLabel.setText(title);
                    mainActivity.loading.setVisibility(View.INVISIBLE);
                    setNavigation();
                }
            });
            // Overview mode with a wide viewport opens pages zoomed out to the screen width, and
            // pages cannot open windows on their own.
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setGeolocationEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            webView.getSettings().setSupportMultipleWindows(false);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webView.loadUrl(url);
        } catch (IOException e) {
        }
        return view;
    }

    /**
     * Re-enables both buttons and shows each one only if the WebView can move that way in its
     * history; it runs after each page finish or title update.
     */
    private void setNavigation() {
        backButton.setEnabled(true);
        forwardButton.setEnabled(true);
        backButton.setVisibility(webView.canGoBack() ? View.VISIBLE : View.INVISIBLE);
        forwardButton.setVisibility(webView.canGoForward() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Only two cases animate: the screen entering on open slides up, and the screen leaving on
        // close slides down; every other case uses the default.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN && enter) {
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_up);
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE && !enter) {
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_down);
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
    }

    /**
     * Starts a 500 ms window during which the close, back and forward clicks are ignored.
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
     * Steps back in the page history when possible, disabling the buttons just as the back button
     * does; with no history left, it hands this fragment to mainActivity.removeModal.
     */
    public void goBack() {
        if (webView.canGoBack()) {
            backButton.setEnabled(false);
            forwardButton.setEnabled(false);
            webView.goBack();
        } else {
            mainActivity.removeModal(this);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Darkens the pressed button and restores the normal tint on release; returning false lets
        // the click still reach its listener.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) v).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            ((ImageView) v).setColorFilter(0xFF11A687, PorterDuff.Mode.SRC_IN);
        }
        return false;
    }
}

/*
 * Exercises the app's screens from the top screen onward: news articles, the stamp rally with its
 * QR scanner, the stamp book, coupons and prizes, the web browser and the back key. Each test
 * starts a fresh activity with App.start and drives it through App's taps, rows and menu choices.
 * Files the app keeps under its files dir are preset with App.write before a screen opens, or read
 * back through read to check what the app saved. Scanning is simulated by calling the scanner's
 * callback with codes built by stamp.
 */
package jp.selmetia.app.Selmetia0161;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0161.Generic.ArticleFragment;
import jp.selmetia.app.Selmetia0161.Generic.ImageFragment;
import jp.selmetia.app.Selmetia0161.Generic.PresentFragment;
import jp.selmetia.app.Selmetia0161.Generic.StampBookFragment;
import jp.selmetia.app.Selmetia0161.Generic.WebViewFragment;
import jp.selmetia.app.Selmetia0161.Global.RallyFragment;
import jp.selmetia.app.Selmetia0161.Top.TopFragment;
import jp.selmetia.app.Selmetia0161.Util.PlistParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = App.start();
    }

    /**
     * Gives a HashMap for a dict file and an ArrayList for an array file; a missing or unreadable
     * file gives null, so the caller's cast and lookup then fail.
     */
    private Object read(String file) throws Exception {
        return new PlistParser().parse(new FileInputStream(activity.getFilesDir() + "/" + file));
    }

    /**
     * Builds the text a checkpoint's QR code is expected to hold: the SHA-1 digest of the fixed
     * prefix plus the number, as lowercase hex. Signum 1 makes BigInteger read the digest as
     * positive, and %040x pads to 40 digits, because a digest starting with a zero byte would
     * otherwise print as 38 characters.
     */
    private static String stamp(int checkpoint) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(("0161_stamp_rally_town_" + checkpoint).getBytes("UTF-8"));
        return String.format("%040x", new BigInteger(1, digest));
    }

    private void scan(String text) {
        CompoundBarcodeView scanner = App.find(activity, R.id.QRscannerView);
        // The barcode view keeps its callback in a private field; it is fetched by reflection and
        // called with a QR result, as a camera decode would.
        BarcodeCallback callback = ReflectionHelpers.getField(scanner.getBarcodeView(), "callback");
        callback.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        App.idle();
    }

    private String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void newsOpensAsArticleAndLosesItsMark() throws Exception {
        // Opening row 0 records its read key news:1 in read.plist.
        App.tapRow(activity, R.id.news_list_view, 0);

        assertTrue(App.top(activity) instanceof ArticleFragment);
        assertEquals("アプリを公開しました", App.text(activity, R.id.subject_label));
        assertEquals("お知らせ", App.text(activity, R.id.title_label));
        assertEquals(View.VISIBLE, App.find(activity, R.id.news_button).getVisibility());
        assertTrue(((ArrayList) read("read.plist")).contains("news:1"));

        activity.onBackPressed();
        App.idle();
        assertTrue(App.top(activity) instanceof TopFragment);
        // Row 0, now read, draws no icon, while row 1, not yet opened, still shows new.png.
        assertNull(App.icon(App.row(activity, R.id.news_list_view, 0)));
        assertTrue(App.icon(App.row(activity, R.id.news_list_view, 1)).endsWith("image/new.png"));
    }

    @Test
    public void newsButtonOfAnArticleFromTopShowsTheNewsEntry() {
        App.tapRow(activity, R.id.news_list_view, 0);
        // From an article opened on the top screen, the news button closes the article and
        // switches the top screen to its news entry, setting menuCode to news; an article opened
        // from that entry hides the button.
        App.tap(activity, R.id.news_button);

        assertTrue(App.top(activity) instanceof TopFragment);
        assertEquals("お知らせ", App.text(activity, R.id.title_label));
        assertEquals("news", activity.menuCode);
        App.tapRow(activity, R.id.news_list_view, 1);
        assertEquals(View.INVISIBLE, App.find(activity, R.id.news_button).getVisibility());
    }

    @Test
    public void articleJoinsDatesAndTimes() {
        String[] dates = {"2026.12.10", "2026.12.20〜2026.12.25（10:00〜16:00）", "2026.12.01（9:00〜）"};
        // Row i is checked against dates[i]: a single date, a date range with a time range, and a
        // date with only a start time, each joined into the one label; back closes each article
        // before the next row is tapped.
        for (int i = 0; i < dates.length; i++) {
            App.tapRow(activity, R.id.news_list_view, i);
            assertEquals(dates[i], App.text(activity, R.id.date_label));
            activity.onBackPressed();
            App.idle();
        }
    }

    @Test
    public void articleShowsItsPlaceImageAndMap() {
        App.tapRow(activity, R.id.news_list_view, 0);
        // No coordinates: no map button.
        assertEquals(View.GONE, App.find(activity, R.id.map_button).getVisibility());
        App.tap(activity, R.id.image_button);
        assertTrue(App.top(activity) instanceof ImageFragment);
        // A tap anywhere on the image screen closes it and returns to the article.
        App.screen(activity).performClick();
        App.idle();
        assertTrue(App.top(activity) instanceof ArticleFragment);
        activity.onBackPressed();
        App.idle();

        App.tapRow(activity, R.id.news_list_view, 1);
        assertEquals("中央公園", App.text(activity, R.id.place_label));
        assertEquals("中央区中央1-1", App.text(activity, R.id.address_label));
        // With coordinates present, the map button starts an activity with a geo: URI whose query
        // holds the latitude, longitude and the place name in brackets.
        App.tap(activity, R.id.map_button);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("geo:0,0?q=35.6812,139.7671(中央公園)", intent.getDataString());
    }

    @Test
    public void qrButtonWithoutACameraSaysSo() {
        App.choose(activity, "スタンプラリー");
        // No camera feature is set here, so the QR button shows the no-camera dialog and the
        // scanner stays hidden.
        App.tap(activity, R.id.QR_button);
        assertEquals("カメラが使用できません。", shadowOf(App.dialog()).getTitle().toString());
        assertEquals(View.INVISIBLE, App.find(activity, R.id.QRscannerView).getVisibility());
    }

    @Test
    public void qrButtonAsksForTheCameraAndOpensTheScanner() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        App.choose(activity, "スタンプラリー");
        App.tap(activity, R.id.QR_button);

        // With a camera, the button first asks for the CAMERA permission; the scanner appears only
        // after a granted result comes back, here by calling onRequestPermissionsResult with the
        // request's own code and permission list.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        assertEquals(View.INVISIBLE, App.find(activity, R.id.QRscannerView).getVisibility());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, App.find(activity, R.id.QRscannerView).getVisibility());
        assertEquals(View.VISIBLE, App.find(activity, R.id.close_button).getVisibility());
        App.tap(activity, R.id.close_button);
        assertEquals(View.INVISIBLE, App.find(activity, R.id.QRscannerView).getVisibility());
    }

    @Test
    public void scannedCheckpointAddsItsPointsOnceAndOpensTheStampBook() throws Exception {
        App.choose(activity, "スタンプラリー");
        assertEquals(View.VISIBLE, App.find(activity, R.id.QRbuttonView).getVisibility());
        // Opening the rally creates _rally.plist with zero points, stored as text like every plist
        // value.
        assertEquals("0", ((HashMap) read("_rally.plist")).get("points"));

        // Checkpoint 2 earns 20 points, is recorded under stamp with 1, and opens the stamp book,
        // where row 1 (checkpoint 2) is checked and row 0 is not.
        scan(stamp(2));
        HashMap rally = (HashMap) read("_rally.plist");
        assertEquals("20", rally.get("points"));
        assertEquals("1", ((HashMap) rally.get("stamp")).get(stamp(2)));
        assertTrue(App.top(activity) instanceof StampBookFragment);
        assertTrue(App.icon(App.row(activity, R.id.stamp_book_list_view, 1)).endsWith("rally_checked.png"));
        assertTrue(App.icon(App.row(activity, R.id.stamp_book_list_view, 0)).endsWith("rally_not_checked.png"));

        // The same code again, and a code of no checkpoint, earn nothing but still show the book.
        for (String code : new String[]{stamp(2), "not a stamp"}) {
            // Back closes the stamp book so the scanner screen is on top again before the next
            // scan.
            activity.onBackPressed();
            App.idle();
            scan(code);
            // The total stays at 20: a repeated code and an unknown code both leave the points
            // unchanged.
            assertEquals("20", ((HashMap) read("_rally.plist")).get("points"));
            assertTrue(App.top(activity) instanceof StampBookFragment);
        }
    }

    @Test
    public void rallyEventOpensAndAScanThereReloadsThePoints() throws Exception {
        App.choose(activity, "イベント");
        assertEquals("イベント", App.text(activity, R.id.title_label));
        assertEquals("0ポイント", App.text(activity, R.id.point_label));
        ListView events = App.find(activity, R.id.event_list_view);
        int position = 0;
        while (!((HashMap) events.getItemAtPosition(position)).get("subject").equals("まちなかスタンプラリー")) position++;
        App.tapRow(activity, R.id.event_list_view, position);
        assertTrue(App.top(activity) instanceof ArticleFragment);
        assertEquals("まちなかスタンプラリー", App.text(activity, R.id.subject_label));

        // A scan made while the article sits above the rally screen still refreshes
        // RallyFragment's point label underneath, from 0 to 10 for checkpoint 1.
        scan(stamp(1));
        RallyFragment rally = (RallyFragment) App.main(activity);
        assertEquals("10ポイント", ((TextView) rally.getView().findViewById(R.id.point_label)).getText().toString());
    }

    @Test
    public void stampBookListsCheckpointsWithTheirStamps() throws Exception {
        // Before the rally is opened there is no rally file, and no checkpoint is stamped.
        App.choose(activity, "スタンプ帳");
        assertTrue(App.icon(App.row(activity, R.id.stamp_book_list_view, 0)).endsWith("rally_not_checked.png"));
        App.choose(activity, "トップ");
        // The file with 10 points and checkpoint 1's stamp is written after leaving the stamp
        // book, so reopening it shows whether the book reloads the file.
        App.write(activity, "_rally.plist", "<dict><key>points</key><string>10</string><key>stamp</key><dict><key>" + stamp(1) + "</key><string>1</string></dict></dict>");
        App.choose(activity, "スタンプ帳");

        assertEquals("まちなかスタンプラリー", App.text(activity, R.id.title_label));
        View first = App.row(activity, R.id.stamp_book_list_view, 0);
        assertEquals("中央公園", rowText(first, R.id.subject_label));
        // Each row shows a checkpoint's place and its worth; row 0 is checked by stamp(1), while
        // row 2, worth 30, is not.
        assertEquals("10ポイント", rowText(first, R.id.date_label));
        assertTrue(App.icon(first).endsWith("rally_checked.png"));
        assertEquals("30ポイント", rowText(App.row(activity, R.id.stamp_book_list_view, 2), R.id.date_label));
        assertTrue(App.icon(App.row(activity, R.id.stamp_book_list_view, 2)).endsWith("rally_not_checked.png"));
    }

    @Test
    public void couponIsIssuedOnceAndShownOnTheNextVisit() throws Exception {
        App.choose(activity, "クーポン");
        assertEquals("ドリンク1杯無料", App.text(activity, R.id.subject_label));
        App.tap(activity, R.id.present_button);
        assertEquals("引き換えますか？", shadowOf(App.dialog()).getTitle().toString());
        App.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();

        // The issued id is kept in present.plist under the coupon's key and must be nine digits;
        // the same id appears in the dialog with the expiry and then on the screen.
        String id = (String) ((HashMap) read("present.plist")).get("coupon:1");
        assertTrue(id.matches("[0-9]{9}"));
        String message = shadowOf(App.dialog()).getMessage().toString();
        assertTrue(message.contains("有効期限：2027.03.31") && message.contains("引換ID：" + id));
        // The negative button closes the issue dialog, after which the present button stays
        // disabled so the coupon cannot be issued twice.
        App.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        App.idle();
        assertFalse(App.find(activity, R.id.present_button).isEnabled());
        assertEquals("引換ID：" + id, App.text(activity, R.id.id_label));

        App.choose(activity, "トップ");
        // Reopening the coupon reads present.plist back and shows the same id with the button
        // still disabled.
        App.choose(activity, "クーポン");
        assertFalse(App.find(activity, R.id.present_button).isEnabled());
        assertEquals("引換ID：" + id, App.text(activity, R.id.id_label));

        // Without its data file the coupon screen still opens and offers nothing.
        new File(activity.getFilesDir() + "/" + activity.fileNames.get("data:coupon")).delete();
        App.choose(activity, "トップ");
        App.choose(activity, "クーポン");
        assertFalse(App.find(activity, R.id.present_button).isEnabled());
    }

    @Test
    public void prizeNeedsEnoughPointsAndDeductsThem() throws Exception {
        // 30 points and checkpoint 3's stamp: enough for row 0 at 10 points but not for row 2 at
        // 60.
        App.write(activity, "_rally.plist", "<dict><key>points</key><string>30</string><key>stamp</key><dict><key>" + stamp(3) + "</key><string>1</string></dict></dict>");
        App.choose(activity, "イベント");
        assertEquals("30ポイント", App.text(activity, R.id.point_label));
        View prize = App.row(activity, R.id.rally_present_list_view, 0);
        assertEquals("必要ポイント：10", rowText(prize, R.id.code_label));
        // Row 2 has no expiry, so its expiry label is hidden.
        assertEquals(View.INVISIBLE, App.row(activity, R.id.rally_present_list_view, 2).findViewById(R.id.expire_label).getVisibility());

        // 60 points are out of reach.
        App.row(activity, R.id.rally_present_list_view, 2).findViewById(R.id.set_button).performClick();
        App.idle();
        assertTrue(App.top(activity) instanceof PresentFragment);
        assertFalse(App.find(activity, R.id.present_button).isEnabled());
        assertEquals("ポイント不足", App.text(activity, R.id.present_button));
        App.tap(activity, R.id.back_button);

        App.row(activity, R.id.rally_present_list_view, 0).findViewById(R.id.set_button).performClick();
        App.idle();
        App.tap(activity, R.id.present_button);
        // Confirming the exchange takes 10 from 30, writes 20 to the rally file and leaves the
        // stamps as they were.
        App.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        HashMap rally = (HashMap) read("_rally.plist");
        assertEquals("20", rally.get("points"));
        assertEquals("1", ((HashMap) rally.get("stamp")).get(stamp(3)));
        App.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        App.tap(activity, R.id.back_button);
        assertEquals("20ポイント", App.text(activity, R.id.point_label));
        // The exchanged prize's button now reads as already exchanged.
        assertEquals("交換済", rowText(App.row(activity, R.id.rally_present_list_view, 0), R.id.set_button));
    }

    /**
     * Builds one rally event dated from days after today, with date2 set to days after today when
     * to is given; negative numbers give past days, so event(5, -3, 3) runs from three days ago to
     * three days ahead. Dates use the JVM's default time zone.
     */
    private String event(int id, int from, Integer to) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, from);
        String event = "<dict><key>itemID</key><string>" + id + "</string><key>subject</key><string>e" + id + "</string><key>date</key><string>" + format.format(day.getTime()) + "</string>";
        if (to != null) {
            // The calendar already stands at from, so adding to - from reaches to.
            day.add(Calendar.DATE, to - from);
            event += "<key>date2</key><string>" + format.format(day.getTime()) + "</string>";
        }
        return event + "</dict>";
    }

    @Test
    public void rallyEventsAreInDateOrderFromTodayOnward() throws Exception {
        // A range around today counts as today; equal dates go by itemID.
        App.write(activity, "content/data/rally.plist", "<array>" + event(1, 5, null) + event(2, 0, null) + event(3, -20, -10)
                + event(4, -30, null) + event(5, -3, 3) + event(6, 9, null) + event(7, 2, null) + event(8, -1, null) + event(9, 7, 8) + "</array>");
        App.choose(activity, "イベント");

        ListView events = App.find(activity, R.id.event_list_view);
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < events.getCount(); i++) order.append(((HashMap) events.getItemAtPosition(i)).get("itemID"));
        // Traced: past events sort by day, oldest first (4 at -30, 3 from -20, 8 at -1); then
        // today, where 2 and 5 (a range spanning today) tie and go by itemID; then 7, 1, 9 and 6
        // by their start days. The list scrolls to position 3, item 2, the first event from today
        // on.
        assertEquals("438257196", order.toString());
        assertEquals(3, events.getFirstVisiblePosition());
    }

    @Test
    public void webEntryBrowsesItsUrl() {
        App.choose(activity, "ホームページ");
        assertTrue(App.top(activity) instanceof WebViewFragment);
        WebView web = App.find(activity, R.id.web_view);
        assertEquals("https://www.example.com/", shadowOf(web).getLastLoadedUrl());

        // With back history and the page finished, the browser shows its back button while forward
        // stays hidden.
        shadowOf(web).setCanGoBack(true);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.example.com/");
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Example");
        assertEquals("Example", App.text(activity, R.id.title_label));
        assertEquals(View.VISIBLE, App.find(activity, R.id.back_button).getVisibility());
        assertEquals(View.INVISIBLE, App.find(activity, R.id.forward_button).getVisibility());

        // A mailto link is not loaded in the page: shouldOverrideUrlLoading returns true and the
        // link is handed to another activity.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:info@example.com"));
        assertEquals("mailto:info@example.com", shadowOf(activity).getNextStartedActivity().getDataString());

        // A load error shows a retry dialog whose positive button reloads the URL that failed.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "https://www.example.com/a");
        assertEquals("接続に失敗しました", shadowOf(App.dialog()).getTitle().toString());
        App.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals("https://www.example.com/a", shadowOf(web).getLastLoadedUrl());

        // The back key walks back through the page history, then closes the browser.
        activity.onBackPressed();
        // While history remains, back calls goBack once instead of closing the browser.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        App.idle();
        assertTrue(App.top(activity) instanceof TopFragment);
    }

    @Test
    public void backKeyClosesTheModalThenTheApp() {
        App.tapRow(activity, R.id.news_list_view, 0);
        // While back_locked is set, the back key does nothing and the article stays on top.
        activity.back_locked = true;
        activity.onBackPressed();
        App.idle();
        assertTrue(App.top(activity) instanceof ArticleFragment);

        activity.back_locked = false;
        activity.onBackPressed();
        App.idle();
        assertTrue(App.top(activity) instanceof TopFragment);
        assertFalse(activity.isFinishing());
        // With no modal left, back on the top screen finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

/*
 * Robolectric checks of MainActivity's WebView shell: which launch URIs are loaded, which links
 * stay in the WebView and which leave as ACTION_VIEW, the injected play hook, the
 * background-running dialogs and back navigation. The static helpers are shared with
 * PlayTokenTest. The dialog tests read ShadowAlertDialog's latest dialog and idle the main looper
 * after each click, so started activities and saved preferences are visible before they assert.
 */
package link.bdrip.fancang;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This assumes MainActivity puts its WebView as the first child of android.R.id.content; any
     * other layout makes the cast fail.
     */
    static WebView web(MainActivity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * A null uri gives a VIEW intent with no data, which is how the tests make a plain home
     * launch; setup() runs create through resume.
     */
    static MainActivity launch(String uri) {
        Intent it = new Intent(Intent.ACTION_VIEW, uri == null ? null : Uri.parse(uri));
        return Robolectric.buildActivity(MainActivity.class, it).setup().get();
    }

    /**
     * Sets in the shadow PowerManager whether this package already ignores battery optimizations,
     * which the tests use to steer which dialog appears.
     */
    static void exempt(boolean yes) {
        PowerManager pm = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIgnoringBatteryOptimizations("link.bdrip.fancang", yes);
    }

    /**
     * Fails unless the most recent AlertDialog is showing with exactly this title, then returns it
     * for button checks.
     */
    static AlertDialog dialog(String title) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(title, shadowOf(d).getTitle().toString());
        return d;
    }

    /**
     * A dialog button's handling is posted to the main looper, so idling is needed before
     * startActivity calls or saved preferences can be seen.
     */
    static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only getUrl varies; every request is a main-frame GET with a gesture and no headers.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void launchLoadsHomeWithBridgeAndAsksForBackground() {
        // With no intent URI, onCreate alone must load HOME, register the FcApp JavaScript bridge
        // and show the background dialog.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("link.bdrip.fancang", a.getPackageName());
        assertEquals("番剧屋播放器", a.getApplicationInfo().loadLabel(a.getPackageManager()).toString());
        WebView w = web(a);
        assertEquals("https://site.example/", shadowOf(w).getLastLoadedUrl());
        assertNotNull(shadowOf(w).getJavascriptInterface("FcApp"));
        dialog("允许后台运行");
    }

    @Test
    public void launchLinkLoadsOnlyHttpsSitePages() {
        // Only https URLs on the site host or its www subdomain are loaded as given, path and
        // query included.
        for (String u : new String[] {"https://site.example/show/1", "https://www.site.example/a?b=c"})
            assertEquals(u, shadowOf(web(launch(u))).getLastLoadedUrl());
        // A plain http site URL, another host, or no URI at all each fall back to HOME.
        for (String u : new String[] {"http://site.example/show/1", "https://other.example/", null})
            assertEquals(MainActivity.HOME, shadowOf(web(launch(u))).getLastLoadedUrl());
    }

    @Test
    public void siteLinksStayInWebViewOthersGoOut() {
        MainActivity a = launch(null);
        WebView w = web(a);
        WebViewClient c = shadowOf(w).getWebViewClient();
        assertFalse(c.shouldOverrideUrlLoading(w, request("https://site.example/x")));
        // Unlike launch links, in-page site links over http still stay in the WebView; false means
        // the WebView loads them itself.
        assertFalse(c.shouldOverrideUrlLoading(w, request("http://www.site.example/")));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(c.shouldOverrideUrlLoading(w, request("https://other.example/x")));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://other.example/x", out.getDataString());
        // With activity checking on, startActivity throws when nothing resolves; the market-scheme
        // link must still return true, so that failure must not escape shouldOverrideUrlLoading.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(c.shouldOverrideUrlLoading(w, request("market://details?id=x")));
    }

    @Test
    public void pageFinishedInjectsPlayHook() {
        WebView w = web(launch(null));
        // onPageFinished is called by hand; the hook script is checked only for the data-play
        // selector and the FcApp.play call.
        shadowOf(w).getWebViewClient().onPageFinished(w, MainActivity.HOME);
        String js = shadowOf(w).getLastEvaluatedJavascript();
        assertTrue(js.contains("[data-play]") && js.contains("window.FcApp.play("));
    }

    @Test
    public void batteryRequestAndNeverRemind() {
        MainActivity a = launch(null);
        // The positive button must start the system request to ignore battery optimizations for
        // this very package.
        click(dialog("允许后台运行"), AlertDialog.BUTTON_POSITIVE);
        Intent req = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, req.getAction());
        assertEquals("package:link.bdrip.fancang", req.getDataString());
        // A second launch shows the dialog again, now with the neutral button whose text is
        // checked; after that button is clicked, a third launch must add no shown dialog.
        launch(null);
        AlertDialog d = dialog("允许后台运行");
        assertEquals("不再提醒", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        click(d, AlertDialog.BUTTON_NEUTRAL);
        // Counting shown dialogs before and after a launch is how these tests prove that no new
        // dialog appeared.
        int shown = ShadowDialog.getShownDialogs().size();
        launch(null);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void exemptNonVendorDeviceShowsNoDialog() {
        // An exempt device with the default brand has nothing to ask, so no AlertDialog is created
        // at all.
        exempt(true);
        launch(null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void vendorGuidanceOpensAppDetailsWhenNoVendorPage() {
        // The brand set here makes an exempt device show the vendor-settings dialog instead of the
        // battery one.
        ShadowBuild.setBrand("OnePlus");
        exempt(true);
        MainActivity a = launch(null);
        AlertDialog d = dialog("还需一步：厂商后台设置");
        // With activity checking on and only the app-details settings intent resolvable, the
        // positive button must save oem_ack in fc_app and fall back to app details.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:link.bdrip.fancang"));
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new android.content.pm.ActivityInfo();
        ri.activityInfo.packageName = "com.android.settings";
        ri.activityInfo.name = "AppDetails";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(details, ri);
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.getSharedPreferences("fc_app", Context.MODE_PRIVATE).getBoolean("oem_ack", false));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, out.getAction());
        assertEquals("package:link.bdrip.fancang", out.getDataString());
    }

    @Test
    public void vendorGuidanceAfterSystemGrantOnlyWhenExempt() {
        // Both manufacturers are treated as vendor devices, as the neutral button shows; only the
        // first pass grants the exemption while the activity is stopped.
        for (boolean granted : new boolean[] {true, false}) {
            ShadowBuild.setManufacturer(granted ? "OPPO" : "realme");
            exempt(false);
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            AlertDialog d = dialog("允许后台运行");
            assertEquals("厂商设置", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
            click(d, AlertDialog.BUTTON_POSITIVE);
            // Stopping and then restarting stands for a return from system settings; the exemption
            // changes in between, so the resume path must check it again.
            c.pause().stop();
            exempt(granted);
            int shown = ShadowDialog.getShownDialogs().size();
            c.restart().start().resume();
            if (granted) dialog("还需一步：厂商后台设置");
            else assertEquals(shown, ShadowDialog.getShownDialogs().size());
        }
    }

    @Test
    public void backGoesBackInWebViewElseFinishes() {
        MainActivity a = launch(null);
        // canGoBack decides the outcome: true steps back in the WebView history and keeps the
        // activity, false finishes it.
        shadowOf(web(a)).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(web(a)).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}

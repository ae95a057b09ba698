package link.bdrip.fancang;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static WebView web(MainActivity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void launchLoadsHomeWithBridgeAndAsksForBackground() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("link.bdrip.fancang", a.getPackageName());
        assertEquals("番剧屋播放器", a.getApplicationInfo().loadLabel(a.getPackageManager()).toString());
        WebView w = web(a);
        assertEquals("https://site.example/", shadowOf(w).getLastLoadedUrl());
        assertNotNull(shadowOf(w).getJavascriptInterface("FcApp"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("允许后台运行", shadowOf(d).getTitle().toString());
    }
}

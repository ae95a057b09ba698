/*
 * Drives the play flow end to end. A play deep link or a call to the FcApp.play bridge makes
 * MainActivity request a token on a thread named fc-token. The PlayerActivity intent that results
 * is checked for its extras, and its token is then used to fetch the stream from SiteStub. route()
 * wires SiteStub in once for the class. Bad parameters must start nothing, and an unknown pair
 * must show the HTTP status in a toast.
 */
package link.bdrip.fancang;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import site.SiteStub;

/** The play job through the site stand-in: token request, then the player with the token and labels. */
@RunWith(RobolectricTestRunner.class)
public class PlayTokenTest {

    @BeforeClass public static void site() throws Exception { SiteStub.route(); }

    /** Waits for the fc-token thread, runs what it posted and returns the player it started, if any. */
    static Intent player(MainActivity a) throws InterruptedException {
        // Joins each live fc-token thread for up to 20 s. When bad input started no thread, the
        // loop does nothing and the null result shows that no player was started.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("fc-token")) t.join(20000);
        // Idling runs what the thread posted to the main looper, such as startActivity or a toast.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    static void assertPlayer(Intent pi, int n, int i, String title, String label, String sub) throws Exception {
        assertEquals(PlayerActivity.class.getName(), pi.getComponent().getClassName());
        assertEquals(n, pi.getIntExtra("n", 0));
        // i defaults to -1 here so that a missing extra cannot pass for index 0.
        assertEquals(i, pi.getIntExtra("i", -1));
        assertEquals(title, pi.getStringExtra("title"));
        assertEquals(label, pi.getStringExtra("label"));
        assertEquals(sub, pi.getStringExtra("sub"));
        // the site serves the stream for the token the app got
        HttpURLConnection c = (HttpURLConnection) new URL(MainActivity.HOME + "api/stream?n=" + n + "&i=" + i
                + "&token=" + pi.getStringExtra("token")).openConnection();
        // A 200 shows that the token was issued for this exact n and i, because the stream
        // endpoint answers 403 for any other combination.
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void deepLinkOpensPlayerOnLaunchAndOnNewIntent() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("bdrip://play?n=12&i=1"))).setup();
        // i is zero-based, so n=12&i=1 selects node 12's second file.
        assertPlayer(player(c.get()), 12, 1, "示例番剧", "第2话", "繁中");
        // newIntent covers the path for an activity that is already running; an empty sub arrives
        // as "" rather than null.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bdrip://play?n=4521&i=0")));
        assertPlayer(player(c.get()), 4521, 0, "Another Show", "EP01", "");
    }

    @Test
    public void bridgePlayOpensPlayerOnlyOnHttpsSitePages() throws Exception {
        MainActivity a = MainActivityTest.launch("https://www.site.example/show/12");
        WebView w = MainActivityTest.web(a);
        Object bridge = shadowOf(w).getJavascriptInterface("FcApp");
        Method play = bridge.getClass().getMethod("play", String.class, String.class, String.class);
        // setAccessible lets the reflective call through even when the bridge's class is not
        // public; n and i are passed as strings.
        play.setAccessible(true);
        play.invoke(bridge, "12", "0", "");
        assertPlayer(player(a), 12, 0, "示例番剧", "第1话", "简中");
        // The same bridge call must start no player once the WebView shows a page that is not
        // https or not on the site, so the bridge has to check the page currently loaded.
        for (String page : new String[] {"http://site.example/", "https://other.example/"}) {
            w.loadUrl(page);
            play.invoke(bridge, "12", "0", "");
            assertNull(page, player(a));
        }
    }

    @Test
    public void badDeepLinkParametersStartNoRequest() throws Exception {
        // A missing n, a missing i, a non-numeric n, n of 0 and a negative i are each rejected
        // before any request, with no toast.
        for (String q : new String[] {"i=0", "n=12", "n=x&i=0", "n=0&i=0", "n=12&i=-1"}) {
            MainActivity a = MainActivityTest.launch("bdrip://play?" + q);
            assertNull(q, player(a));
            assertNull(q, ShadowToast.getLatestToast());
        }
    }

    @Test
    public void unknownPairShowsFailureToast() throws Exception {
        MainActivity a = MainActivityTest.launch("bdrip://play?n=99&i=0");
        assertNull(player(a));
        // The token endpoint answers 404 for a pair outside the catalogue, and that status appears
        // in the toast text.
        assertEquals("播放凭据获取失败：token http 404", ShadowToast.getTextOfLatestToast());
    }
}

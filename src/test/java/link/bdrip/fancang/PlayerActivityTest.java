/*
 * Starts PlayerActivity directly with n=12, i=1 and token "a b+c". It checks the stream URI built
 * from these, that playback starts, and how the title and subtitle come out of the title, label
 * and sub extras.
 */
package link.bdrip.fancang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.VideoView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    static PlayerActivity start(String title, String label, String sub) {
        Intent pi = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("n", 12).putExtra("i", 1).putExtra("token", "a b+c")
                .putExtra("title", title).putExtra("label", label).putExtra("sub", sub);
        return Robolectric.buildActivity(PlayerActivity.class, pi).setup().get();
    }

    @Test
    public void playsStreamOfTokenAndShowsLabels() {
        PlayerActivity p = start("示例番剧", "第2话", "简中");
        VideoView v = (VideoView) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0);
        // The space and the plus in the token become %20 and %2B, so the server gets the token
        // back unchanged.
        assertEquals("https://site.example/api/stream?n=12&i=1&token=a%20b%2Bc", shadowOf(v).getVideoURIString());
        assertTrue(v.isPlaying());
        assertEquals("示例番剧", p.getTitle().toString());
        assertEquals("第2话 简中", p.getActionBar().getSubtitle().toString());
    }

    @Test
    public void emptyTitleKeepsAppLabelAndEmptyLabelIsLeftOut() {
        // An empty title leaves the app label as the title, and an empty label is trimmed away,
        // leaving only the sub.
        PlayerActivity p = start("", "", "ENG");
        assertEquals("番剧屋播放器", p.getTitle().toString());
        assertEquals("ENG", p.getActionBar().getSubtitle().toString());
    }
}

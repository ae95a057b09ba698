/*
 * Plays one stream in a VideoView that fills the screen. It reads n, i and token from the
 * launching Intent, builds a URL of the form HOME + api/stream with a query, and shows the title,
 * label and sub extras in the action bar before playback starts.
 */
package link.bdrip.fancang;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/** 播放器：用系统 VideoView 播放 MainActivity 取到凭据的流，标题栏显示标题与集数标签。 */
public class PlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent it = getIntent();
        String title = it.getStringExtra("title");
        // An empty or missing title keeps the activity's default title, which is the app label.
        if (title != null && !title.isEmpty()) setTitle(title);
        // label 与 sub 中非空者以空格相连，作为副标题
        String label = it.getStringExtra("label"), sub = it.getStringExtra("sub");
        // Example: label "" and sub "ENG" give " ENG", which trims to "ENG". If both are missing
        // the result is "" and no subtitle is set.
        String line = ((label == null ? "" : label) + " " + (sub == null ? "" : sub)).trim();
        ActionBar ab = getActionBar();
        if (ab != null && !line.isEmpty()) ab.setSubtitle(line);

        VideoView v = new VideoView(this);
        MediaController mc = new MediaController(this);
        mc.setAnchorView(v);
        v.setMediaController(mc);
        setContentView(v);
        String token = it.getStringExtra("token");
        // A missing n or i defaults to 0. Encoding turns a token "a b+c" into a%20b%2Bc, so the
        // space and the plus reach the server unchanged.
        v.setVideoURI(Uri.parse(MainActivity.HOME + "api/stream?n=" + it.getIntExtra("n", 0)
                + "&i=" + it.getIntExtra("i", 0) + "&token=" + Uri.encode(token == null ? "" : token)));
        v.start();
    }
}

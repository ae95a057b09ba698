package link.bdrip.fancang;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 主界面：加载站点首页，并注入一段 JS 钩子，把带 data-play="nodeId:fileIndex" 的按钮点击
 * 交给原生 Bridge；Bridge 获取播放凭据后打开播放器界面。
 */
public class MainActivity extends Activity {

    /** 首页地址 */
    static final String HOME = "https://site.example/";

    /**
     * The one WebView built in onCreate; Bridge reads its current URL to decide whether a play
     * call is allowed.
     */
    private WebView web;
    /** 调试包时为 true，仅此时打印详细日志 */
    private boolean debuggable;
    /** 已弹出系统电池豁免申请，返回时据此触发后续引导 */
    private boolean waitingSysGrant;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 仅调试包开启 WebView 远程调试
        debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        WebView.setWebContentsDebuggingEnabled(debuggable);

        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // 禁止混合内容以及 file://、content:// 访问
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSaveFormData(false);
        s.setGeolocationEnabled(false);

        // 仅去掉 UA 中的 wv 标志
        s.setUserAgentString(s.getUserAgentString().replace("; wv", ""));

        // 第三方 cookie 一律不接受，缩小跨域攻击面
        android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        // The bridge is reachable from any page this WebView loads, which is why Bridge.play
        // checks the host itself.
        web.addJavascriptInterface(new Bridge(), "FcApp");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // 站内链接留在 WebView，其余交给外部应用打开
                Uri u = req.getUrl();
                String h = u.getHost();
                if (h != null && (h.equals("site.example") || h.equals("www.site.example"))) return false;
                // True is returned even when no external app accepts the link, so an unhandled
                // off-site link does nothing.
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every page load; the script's window flag stops a second listener
                // being added to the same page.
                injectPlayHook(view);
            }
        });
        web.setWebChromeClient(new android.webkit.WebChromeClient());

        setContentView(web);

        // 深链入口（bdrip://play?n=&i=）或从浏览器跳入
        Uri data = null;
        if (getIntent() != null) data = getIntent().getData();
        // 只加载可信 host 的 https 链接，否则打开首页
        boolean trusted = (data != null && "https".equals(data.getScheme())
                && ("site.example".equals(data.getHost()) || "www.site.example".equals(data.getHost())));
        web.loadUrl(trusted ? data.toString() : HOME);

        maybeOpenPlayIntent(data);
        askUnrestrictedBackground();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the play part of a new intent is acted on; the page already shown is not reloaded.
        if (intent != null) maybeOpenPlayIntent(intent.getData());
    }

    private void maybeOpenPlayIntent(Uri data) {
        if (data == null) return;
        if (!"bdrip".equals(data.getScheme()) || !"play".equals(data.getHost())) return;
        // 只接受纯数字 n/i，非法输入直接丢弃
        int n, i;
        try {
            // A missing parameter gives null, which parseInt rejects like non-numeric text, so the
            // request is dropped.
            n = Integer.parseInt(data.getQueryParameter("n"));
            i = Integer.parseInt(data.getQueryParameter("i"));
        } catch (Exception ex) { return; }
        // Node must be positive and file index zero or more; n=0 or i=-1 returns without a
        // request.
        if (n <= 0 || i < 0) return;
        openMpv(String.valueOf(n), String.valueOf(i));
    }

    /**
     * 分级申请：先走系统的电池优化豁免申请；系统层已豁免时，再视情况引导一加/OPPO 自研电池页。
     */
    private void askUnrestrictedBackground() {
        SharedPreferences sp = getSharedPreferences("fc_app", Context.MODE_PRIVATE);
        // Once set, this flag silences both the system prompt and the vendor guidance on every
        // later launch.
        if (sp.getBoolean("battery_never", false)) return;

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Already exempt at system level, so only the vendor step can still be missing.
        if (pm != null && pm.isIgnoringBatteryOptimizations(getPackageName())) {
            showOplusGuidanceIfNeeded(sp);
            return;
        }
        showSystemBatteryDialog(sp);
    }

    /** 提示用户申请系统电池优化豁免；一加/OPPO/realme 机型另提供厂商设置入口。 */
    private void showSystemBatteryDialog(SharedPreferences sp) {
        boolean oplus = isOplus();
        String body = oplus
                ? "系统电池优化还没豁免，后台取流会被限制。点「去申请」后在系统框里选允许。"
                  + "\n\n一加/OPPO/realme 的「耗电行为控制」是另一套开关，系统框不会改动它；"
                  + "系统层允许后，本应用会带你去厂商页面。"
                : "系统电池优化还没豁免，后台取流会被限制。点「去申请」后在系统框里选允许。";
        new AlertDialog.Builder(this)
                .setTitle("允许后台运行")
                .setMessage(body)
                .setPositiveButton("去申请", (d, w) -> {
                    // Set before leaving so onResume knows the user is returning from the system
                    // prompt.
                    waitingSysGrant = true;
                    requestIgnoreBattery();
                })
                .setNeutralButton(oplus ? "厂商设置" : "不再提醒", (d, w) -> {
                    if (oplus) {
                        openOemBatteryPage(sp);
                    } else {
                        sp.edit().putBoolean("battery_never", true).apply();
                    }
                })
                .setNegativeButton("稍后", null)
                .show();
    }

    private void showOplusGuidanceIfNeeded(SharedPreferences sp) {
        // Shown only on vendor devices whose vendor page has not been opened before.
        if (!(isOplus() && !sp.getBoolean("oem_ack", false))) return;
        new AlertDialog.Builder(this)
                .setTitle("还需一步：厂商后台设置")
                .setMessage("系统电池优化已豁免。但一加/OPPO 的「耗电行为控制」是独立开关，系统对话框不会改它。"
                        + "打开后进入应用信息页，点「耗电管理」，把「番剧屋播放器」选为「完全允许后台行为」；"
                        + "否则耗电偏高时系统仍可能限制后台取流。")
                .setPositiveButton("打开设置", (d, w) -> openOemBatteryPage(sp))
                .setNeutralButton("不再提醒", (d, w) -> sp.edit().putBoolean("battery_never", true).apply())
                .setNegativeButton("稍后", null)
                .show();
    }

    /** 申请系统电池优化豁免；失败则打开电池优化设置列表。 */
    private void requestIgnoreBattery() {
        try {
            startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            // Falls back to the general optimization list when the per-app request cannot be
            // started.
            try {
                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (Exception ignored) {}
        }
    }

    /**
     * 依次尝试 com.oplus.battery / com.coloros.oppoguardelf 中已知的耗电管理页，
     * 全部打不开时退回到应用信息页。
     */
    private void openOemBatteryPage(SharedPreferences sp) {
        // Stored before any page is tried, so the guidance dialog stays hidden afterwards even if
        // every attempt fails.
        sp.edit().putBoolean("oem_ack", true).apply();

        ApplicationInfo ai = getApplicationInfo();
        String label = "番剧屋播放器";
        try {
            PackageManager pm = getPackageManager();
            // Keeps the fixed label if the lookup throws.
            label = String.valueOf(pm.getApplicationLabel(ai));
        } catch (Exception ignored) {}

        String[][] known = new String[][] {
            { "com.oplus.battery",         "com.oplus.powermanager.fuelgaue.PowerUsageModelActivity" },
            { "com.coloros.oppoguardelf",  "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity" },
            { "com.oplus.battery",         "com.oplus.powermanager.fuelgaurd.ui.PowerUsageModelActivity" },
            { "com.coloros.oppoguardelf",  "com.coloros.powermanager.fuelgaurd.ui.PowerUsageModelActivity" },
            { "com.oplus.battery",         "com.oplus.powermanager.fuelgaue.PowerAppsBgSetting" },
            { "com.coloros.oppoguardelf",  "com.coloros.powermanager.fuelgaue.PowerAppsBgSetting" },
        };

        // startActivity throws when a component is absent on this device; the catch moves to the
        // next pair and the first success returns. Extras pass the package, uid and label to the
        // vendor page.
        for (String[] p : known) {
            try {
                Intent intent = new Intent();
                intent.setComponent(new android.content.ComponentName(p[0], p[1]));
                intent.putExtra("intent_key_app_pkg", getPackageName());
                intent.putExtra("intent_key_app_uid", ai.uid);
                intent.putExtra("intent_key_app_name", label);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                toast("请选「完全允许后台行为」");
                return;
            } catch (Exception ignored) {}
        }
        // Reached only after all six entries failed.
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
            toast("在应用信息里点「耗电管理」（或「电池」），选「完全允许后台行为」");
        } catch (Exception e) {
            toast("打不开系统设置");
        }
    }

    private static boolean isOplus() {
        // Both manufacturer and brand are checked since either may carry the vendor name;
        // Locale.ROOT keeps lowercasing independent of device language.
        String m = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        return m.contains("oplus") || m.contains("oppo") || m.contains("oneplus") || m.contains("realme");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从系统电池框返回后，若已豁免，再看是否需要厂商引导
        if (waitingSysGrant) {
            // Cleared first so later resumes, such as returning from the player, do not repeat the
            // check.
            waitingSysGrant = false;
            SharedPreferences sp = getSharedPreferences("fc_app", Context.MODE_PRIVATE);
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // If the user declined in the system prompt nothing is shown here; the next launch
            // asks again through askUnrestrictedBackground.
            if (pm != null && pm.isIgnoringBatteryOptimizations(getPackageName())
                    && !sp.getBoolean("battery_never", false)) {
                showOplusGuidanceIfNeeded(sp);
            }
        }
    }

    /** 注入一段 JS 让网页按钮触发 window.FcApp.play(n, i, ext)。 */
    private void injectPlayHook(WebView v) {
        // data-play 形如 "nodeId:fileIndex"，两段都只允许纯数字；ext 取自 data-ext。
        String js = "(function(){"
            + "if(window.__fcAppHooked)return;window.__fcAppHooked=true;"
            + "document.addEventListener('click',function(e){"
            + "var b=e.target&&e.target.closest&&e.target.closest('[data-play]');"
            + "if(!b)return;var r=b.getAttribute('data-play')||'';"
            + "var m=/^(\\d{1,10}):(\\d{1,3})$/.exec(r);"
            + "if(!m)return;"
            + "e.preventDefault();e.stopPropagation();e.stopImmediatePropagation();"
            + "try{window.FcApp.play(m[1],m[2],b.getAttribute('data-ext')||'');}catch(x){}"
            + "},true);"
            + "})();";
        // The listener uses the capture phase and stops propagation, so the page's own handlers
        // never see a matched click. The pattern takes a 1–10 digit node and a 1–3 digit index:
        // data-play="4521:3" calls play("4521","3",ext), while "4521:1000" or "a:1" is left to the
        // page.
        v.evaluateJavascript(js, null);
    }

    /** JS → 原生桥；只响应当前页面为可信 host 的调用。 */
    private final class Bridge {
        /**
         * JavascriptInterface methods run on a WebView background thread and WebView.getUrl must
         * be called on the UI thread, hence the hop before the host check; the check sees whatever
         * page is shown when the task runs.
         */
        @JavascriptInterface
        public void play(String nodeId, String fileIndex, String ext) {
            // 任何不在白名单 host 的页面直接丢
                runOnUiThread(() -> {
                Uri cur = web != null && web.getUrl() != null ? Uri.parse(web.getUrl()) : null;
                String h = cur != null ? cur.getHost() : null;
                if (cur == null || !"https".equals(cur.getScheme())
                        || (!"site.example".equals(h) && !"www.site.example".equals(h))) {
                    if (debuggable) Log.w("FcApp", "bridge rejected for " + (cur != null ? cur.toString() : "null"));
                    return;
                }
                openMpv(nodeId, fileIndex);
            });
        }
    }

    /** 参数须为整数，否则忽略；后台线程获取播放凭据后打开播放器。 */
    private void openMpv(String nodeId, String fileIndex) {
        // A ten-digit node that passes the page pattern can still exceed Integer.MAX_VALUE
        // (2147483647), e.g. "9999999999"; parseInt then throws and the click is ignored.
        int n, i;
        try { n = Integer.parseInt(nodeId); i = Integer.parseInt(fileIndex); }
        catch (Exception e) { return; }

        toast("正在准备播放…");
        // The network call stays off the main thread; toasts and the player launch are posted back
        // through runOnUiThread.
        new Thread(() -> {
            JSONObject meta;
            try { meta = fetchAppMeta(n, i); }
            catch (Exception e) { runOnUiThread(() -> toast("播放凭据获取失败：" + e.getMessage())); return; }
            String token = meta.optString("token", "");
            // optString turns a missing token into an empty string, so both cases end here.
            if (token.isEmpty()) { runOnUiThread(() -> toast("播放凭据为空")); return; }
            String title = meta.optString("title", "");
            String label = meta.optString("label", "");
            String sub   = meta.optString("sub", "");
            runOnUiThread(() -> launchPlayer(n, i, token, title, label, sub));
        }, "fc-token").start();
    }

    /** 调 /api/play-token 拿带 token/title/label/sub 的 JSON，缺失字段按空串处理。 */
    private JSONObject fetchAppMeta(int n, int i) throws IOException {
        // Example: n=12, i=0 gives HOME + "api/play-token?n=12&i=0&app=1".
        URL u = new URL(HOME + "api/play-token?n=" + n + "&i=" + i + "&app=1");
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        // Connect and read each time out after 15 seconds, so a stalled server ends in the failure
        // toast.
        c.setConnectTimeout(15000); c.setReadTimeout(15000);
        try {
            int code = c.getResponseCode();
            // A non-200 status becomes an IOException whose message, e.g. "token http 503", is
            // shown in the failure toast.
            if (code != 200) throw new IOException("token http " + code);
            String body = readAll(c.getInputStream());
            return new JSONObject(body);
        } catch (org.json.JSONException je) {
            // Malformed JSON is wrapped so callers handle a single exception type.
            throw new IOException("bad token json", je);
        } finally { c.disconnect(); }
    }

    private static String readAll(java.io.InputStream in) throws IOException {
        // Try-with-resources closes the stream; read returns -1 at end, ending the loop, and
        // decoding once after all bytes are collected keeps multi-byte UTF-8 characters intact
        // across 4096-byte chunks.
        try (java.io.InputStream input = in; java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096]; int len;
            while ((len = input.read(chunk)) > 0) buf.write(chunk, 0, len);
            return buf.toString(java.nio.charset.StandardCharsets.UTF_8.name());
        }
    }

    private void launchPlayer(int n, int i, String token, String title, String label, String sub) {
        // Credentials and labels go to the player as extras; the debug log below never includes
        // the token.
        Intent pi = new Intent(this, PlayerActivity.class);
        pi.putExtra("n", n); pi.putExtra("i", i);
        pi.putExtra("token", token);
        pi.putExtra("title", title);
        pi.putExtra("label", label);
        pi.putExtra("sub",   sub);
        if (debuggable) Log.i("FcApp", "player n=" + n + " i=" + i
                + " title=" + title + " sub=" + sub);
        startActivity(pi);
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /** 物理返回键优先回到 webview 历史；没 history 才退 activity。 */
    @Override
    public void onBackPressed() {
        if (web != null && web.canGoBack()) { web.goBack(); return; }
        super.onBackPressed();
    }
}

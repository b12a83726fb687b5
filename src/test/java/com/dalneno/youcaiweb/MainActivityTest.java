/*
 * Robolectric tests that run MainActivity through its lifecycle and observe its WebView through
 * shadows. They cover page loading and settings, the share and reload menu items, back-key
 * handling, the error layout, payment-link interception and the JavaScript login bridge. Each test
 * gets a fresh activity from setUp, and tearDown destroys it afterwards. Helpers register fake
 * packages, press back and unwrap the share chooser intent.
 */
package com.dalneno.youcaiweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalneno.youcaiweb.ui.activity.MainActivity;
import com.dalneno.youcaiweb.ui.web.WxWebView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so tearDown can take the same activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so the activity's initial page load has already
        // happened when a test body starts.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.web_view);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private void install(String packageName) {
        // Registers a package with the shadow PackageManager so later installed-package lookups
        // find it.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {new Signature("00")};
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private boolean pressBack() {
        // Calls onKeyDown directly rather than dispatching through the view tree, and returns
        // whether the activity consumed the key.
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private String sharedText() {
        // Each call takes one started intent off the queue, so it must follow exactly one share
        // click or chooser will not be the share intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real ACTION_SEND intent travels inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void startsAppAndLoadsShop() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertEquals(ShopConfig.shopUrl, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Only the suffix is checked, so the WebView's default user-agent prefix may vary.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" YouCaiApp/1.0.1"));
        // The page reaches the WxWebView object through the JavaScript name Android.
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") instanceof WxWebView);
    }

    @Test
    public void shareSendsTitleAndUrlElseAppName() {
        shadowOf(activity).clickMenuItem(R.id.share);
        // Before any title arrives, the share text is the app name in 【】 brackets, a CRLF, then
        // the current URL.
        assertEquals("【YouCai】\r\n" + ShopConfig.shopUrl, sharedText());

        // A title delivered through the chrome client replaces the bracketed app name, giving
        // 【Shop】 followed by the URL.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Shop");
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("【Shop】\r\n" + ShopConfig.shopUrl, sharedText());
    }

    @Test
    public void reloadReloadsPage() {
        shadowOf(activity).clickMenuItem(R.id.reload);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void backGoesBackInPageElseWarnsAgainAfterTwoSeconds() {
        // Two history entries make going back possible, so the first press navigates inside the
        // page and shows no toast.
        shadowOf(webView).pushEntryToHistory(ShopConfig.shopUrl);
        shadowOf(webView).pushEntryToHistory("http://shop.example/item");
        assertTrue(pressBack());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(0, ShadowToast.shownToastCount());

        // With one entry left there is no page to go back to, so the press is still consumed but
        // shows the exit warning instead.
        assertTrue(pressBack());
        assertEquals(activity.getString(R.string.double_click_exist), ShadowToast.getTextOfLatestToast());
        // Advancing the main looper two seconds lets the warning window run out, so the next press
        // warns again instead of exiting, and the toast count of 2 shows this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(pressBack());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void loadErrorShowsErrorLayoutAndRetryReloads() {
        View errorLayout = activity.findViewById(R.id.error_layout);
        // An error on a subframe request leaves the error layout hidden, and only a main-frame
        // error swaps it in.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(false), null);
        assertEquals(View.GONE, errorLayout.getVisibility());
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(true), null);
        assertEquals(View.VISIBLE, errorLayout.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());

        // The retry button hides the error layout, shows the WebView again and reloads exactly
        // once.
        activity.findViewById(R.id.action_btn).performClick();
        assertEquals(View.GONE, errorLayout.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    /**
     * Minimal request stub in which only isForMainFrame varies and the other methods return fixed
     * values.
     */
    private static WebResourceRequest request(final boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(ShopConfig.shopUrl); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void payLinksOpenInstalledAppElseToast() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Payment schemes are always consumed (true), whether or not the target app is installed,
        // and a missing app leads to a toast.
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=1"));
        assertEquals(activity.getString(R.string.wx_not_installed), ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(webView, "alipays://platformapi/startApp?appId=1"));
        assertEquals(activity.getString(R.string.tb_not_installed), ShadowToast.getTextOfLatestToast());

        // Once com.tencent.mm is registered, the same link goes out unchanged as an ACTION_VIEW
        // intent.
        install("com.tencent.mm");
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=1"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("weixin://wap/pay?prepayid=1", view.getDataString());

        // Ordinary http links return false, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://shop.example/item"));
    }

    @Test
    public void loginSendsAuthToWechatSdkElseToast() {
        WxWebView page = (WxWebView) shadowOf(webView).getJavascriptInterface("Android");
        page.login();
        // The looper is idled so that any work login posts to the main thread runs before the
        // toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.wx_not_installed), ShadowToast.getTextOfLatestToast());

        install("com.tencent.mm");
        page.login();
        // The SDK takes the request and refuses it, as this package is not signed as WeChat.
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream()
                .anyMatch(log -> log.msg.startsWith("sendReq")));
    }
}

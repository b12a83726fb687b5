/*
 * Wraps a WebView and an error panel in one view, and bridges the page to WeChat login. The page
 * calls login() through the "Android" JavaScript interface, which sends a WeChat auth request. A
 * JsonResult posted on EventBus reaches this view only while it is attached to a window, and is
 * passed into the page through loginResultFromApp when the page is on the shop host. Navigation to
 * WeChat or Alipay payment schemes is handed to those apps, and a main-frame load error swaps the
 * page for a retry panel.
 */
package com.dalneno.youcaiweb.ui.web;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dalneno.youcaiweb.JsonResults.JsonResult;
import com.dalneno.youcaiweb.R;
import com.dalneno.youcaiweb.ShopConfig;
import com.dalneno.youcaiweb.ui.util.AppInstallChecker;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WxWebView extends FrameLayout {

    private WebView webView;
    private Map<String,String> extraHeaders=new HashMap<>();
    /**
     * Last title reported by TitleChromeClient; null until a page reports one.
     */
    private String pageTitle;

    private View errorLayout;
    private Button retryButton;

    public WxWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private IWXAPI wxApi;

    /**
     * bindViews must run before setupWebView, because setupWebView sets the chrome client through
     * the webView field rather than through its parameter.
     */
    private void initView(Context context){
        LayoutInflater.from(context)
                .inflate(R.layout.wx_web_view_layout, this, true);
        bindViews();
        setupWebView(webView);

        wxApi= WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    private void configureSettings(WebSettings settings){
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setAllowFileAccess(true);

        settings.setAllowContentAccess(true);
        settings.setDomStorageEnabled(true);
        // JavaScript running in file: pages may not read other files or other origins.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);




        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAppCacheEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setSaveFormData(false);
        settings.setLoadsImagesAutomatically(true);
        // Runs after the earlier true setting, so multiple windows end up disabled.
        settings.setSupportMultipleWindows(false);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            // On Lollipop and later, lets an HTTPS page load some insecure content, such as
            // images.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Keeps the default user agent and appends the app marker to it.
        settings.setUserAgentString(settings.getUserAgentString()+" YouCaiApp/1.0.1");
    }

    private void setupWebView(WebView wv){
        // Exposes this view's @JavascriptInterface methods, here only login(), to page scripts as
        // window.Android.
        wv.addJavascriptInterface(this, "Android");
        wv.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new TitleChromeClient());
        configureSettings(wv.getSettings());
    }

    /**
     * Builds a javascript: call with the argument inserted verbatim. For example,
     * loginResultFromApp with {"result":true,...} becomes
     * javascript:loginResultFromApp({"result":true,...}), so the JSON arrives as a JS object
     * literal. KitKat and later use evaluateJavascript; older versions load the URL instead.
     */
    private void callJsFunction(String functionName,String appendParam){
        String url=String.format(Locale.ENGLISH,"javascript:%s(%s)",functionName,appendParam);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            webView.evaluateJavascript(url,null);
        }else {
            webView.loadUrl(url);
        }
    }


    /**
     * Returns true when it takes over the URL, so the WebView does not load it. A scheme matches
     * when it is a prefix of the payment URL literal: "weixin" matches the first check, while
     * "https" matches neither, so ordinary pages return false. If the target app is absent, a
     * toast is shown and the URL is still consumed; otherwise a new-task VIEW intent opens it.
     */
    private boolean handleCustomUrl(Uri uri) {
        String scheme = uri.getScheme();
        PackageManager pm = getContext().getPackageManager();
        boolean shouldOpen = false;
        if ("weixin://wap/pay?".startsWith(scheme)) {
            shouldOpen = true;
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // so the catch is the usual not-installed path.
                if (pm.getPackageInfo("com.tencent.mm", 0) == null) {
                    Toast.makeText(getContext(), R.string.wx_not_installed, Toast.LENGTH_LONG).show();
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Toast.makeText(getContext(), R.string.wx_not_installed, Toast.LENGTH_LONG).show();
                return true;
            }
        }
        if ("alipays://platformapi/startApp?".startsWith(scheme)) {
            shouldOpen=true;
            try {
                if (pm.getPackageInfo("com.eg.android.AlipayGphone", 0) == null) {
                    Toast.makeText(getContext(), R.string.tb_not_installed, Toast.LENGTH_LONG).show();
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Toast.makeText(getContext(), R.string.tb_not_installed, Toast.LENGTH_LONG).show();
                return true;
            }
        }
        if (shouldOpen) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(uri);
            getContext().startActivity(intent);
            return true;
        }
        return false;
    }

    private void bindViews(){
        webView= findViewById(R.id.web_view);
        errorLayout=findViewById(R.id.error_layout);
        retryButton= findViewById(R.id.action_btn);
        // Undoes what onReceivedError shows, then reloads the current URL.
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.setVisibility(VISIBLE);
                errorLayout.setVisibility(GONE);
                webView.reload();
            }
        });
    }

    public void reload() {
        webView.reload();
    }

    public void loadUrl(String url) {
        webView.loadUrl(url,extraHeaders);

    }


    public String getUrl() {
        return webView.getUrl();
    }

    public String getWebPageTitle() {
        return pageTitle;
    }

    /**
     * Page scripts call this on a background thread rather than the UI thread, so the
     * not-installed toast is posted to the view. The auth request carries a fixed state string and
     * the snsapi_userinfo scope.
     */
    @JavascriptInterface
    public void login(){
        if (AppInstallChecker.isAppInstalled("com.tencent.mm")){
            SendAuth.Req req=new SendAuth.Req();
            req.scope="snsapi_userinfo";
            req.state="youcai_app_login_auth_state";
            wxApi.sendReq(req);
        }else{
            post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(),R.string.wx_not_installed,Toast.LENGTH_LONG).show();
                }
            });

        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration lasts only while the view is attached and pairs with the unregister on
        // detach, so a detached view receives no results.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
        // Clears the disk cache as well as memory.
        webView.clearCache(true);
    }

    @Override
    public boolean  onKeyDown(int keyCode, KeyEvent event){
        // Consumes back only when there is history, so MainActivity's exit guard sees the key on
        // the first page.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack(); //goBack()表示返回webView的上一页面
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }


    /**
     * Compares hosts case-insensitively. A current page on SHOP.EXAMPLE matches shopUrl's
     * shop.example, while a page on another host, or no page loaded yet, returns false.
     */
    private boolean isShopPage(){
        String current=webView.getUrl();
        if (current==null){
            return false;
        }
        String shopHost=Uri.parse(ShopConfig.shopUrl).getHost();
        return shopHost!=null && shopHost.equalsIgnoreCase(Uri.parse(current).getHost());
    }

    /**
     * Delivered on the main thread, which WebView calls require. Results are dropped unless the
     * shop host is showing, so no other site gets the login JSON.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedResult(JsonResult result){
        if (!isShopPage()){
            return;
        }
        callJsFunction("loginResultFromApp",result.toJson());
    }

    private class TitleChromeClient extends WebChromeClient{
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Stores the title for MainActivity's share action.
            pageTitle=title;
        }
    }

    private class PageClient extends WebViewClient{
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Every navigation goes through handleCustomUrl; returning false lets the WebView load
         * http and https pages itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            return handleCustomUrl(uri);
        }


        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Subresource failures, such as a missing image, leave the page visible; only a
            // main-frame failure shows the error panel.
            if (!request.isForMainFrame()){
                return;
            }
            errorLayout.setVisibility(VISIBLE);
            webView.setVisibility(GONE);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                errorResponse.getStatusCode();
            }


        }
    }


}

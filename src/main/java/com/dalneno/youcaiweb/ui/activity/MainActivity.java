/*
 * Hosts the shop in a WxWebView. onCreate loads ShopConfig.shopUrl, and the menu either shares the
 * current page or reloads it. The back key first walks the web history and only then reaches the
 * double-press exit guard.
 */
package com.dalneno.youcaiweb.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.dalneno.youcaiweb.R;
import com.dalneno.youcaiweb.ShopConfig;
import com.dalneno.youcaiweb.ui.base.BaseActivity;
import com.dalneno.youcaiweb.ui.util.DoubleBackExit;
import com.dalneno.youcaiweb.ui.web.WxWebView;

import java.util.Locale;

public class MainActivity extends BaseActivity {

    private WxWebView webView;
    private DoubleBackExit exitGuard=new DoubleBackExit();

    /**
     * The chooser text is "【title】", then CRLF, then the URL. An empty title, such as before a
     * page has reported one, falls back to the app name, which is also sent as the extra title.
     */
    private void shareContent(String url,String title) {
        String appTitle=getString(R.string.app_name);
        if (TextUtils.isEmpty(title)){
            title=appTitle;
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.putExtra(Intent.EXTRA_PACKAGE_NAME,getPackageName());
        sendIntent.putExtra(Intent.EXTRA_TITLE, appTitle);
        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.ENGLISH, "【%s】\r\n%s", title, url));
        sendIntent.setType("text/plain");
        Intent resultIntent = Intent.createChooser(sendIntent, getString(R.string.share));
        if (null != resultIntent) {
            startActivity(resultIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.webView= findViewById(R.id.webview);
        webView.loadUrl(ShopConfig.shopUrl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Order matters here. Web history goes back first, only a back key that is still
        // unconsumed reaches the exit guard, and every other key falls through to the default
        // handling.
        return webView.onKeyDown(keyCode, event)
                || (keyCode == KeyEvent.KEYCODE_BACK && exitGuard.handleBack(this))
                || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.share) {
           // The title comes from the WebView's chrome client and may be null; shareContent covers
           // that case.
           shareContent(webView.getUrl(), webView.getWebPageTitle());
        }else if (item.getItemId()==R.id.reload){
            webView.reload();
        }else{
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}

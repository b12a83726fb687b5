/*
 * Robolectric tests for the auth callback path. A MainActivity stays alive while a separate
 * WXEntryActivity receives a SendAuth response and must finish. The tests then check what
 * JavaScript, if any, the entry screen causes to be evaluated in the main activity's WebView.
 */
package com.dalneno.youcaiweb.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.dalneno.youcaiweb.R;
import com.dalneno.youcaiweb.ui.activity.MainActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    /**
     * The main activity stays resumed across every respond call, so results have to reach this
     * existing WebView.
     */
    private ActivityController<MainActivity> main;
    private WebView webView;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        webView = main.get().findViewById(R.id.web_view);
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
    }

    /** Stands in for WeChat: opens the entry screen and hands it the auth response, as the SDK does. */
    private void respond(int errCode, String code, String state) {
        // A new entry activity is built for each response and destroyed afterwards, so each
        // respond call covers one launch of the entry screen.
        ActivityController<WXEntryActivity> entry = Robolectric.buildActivity(WXEntryActivity.class).setup();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = state;
        entry.get().onResp(resp);
        // The entry screen must finish itself once it has handled the response.
        assertTrue(entry.get().isFinishing());
        entry.pause().stop().destroy();
    }

    @Test
    public void authResultReachesShopPage() {
        respond(BaseResp.ErrCode.ERR_OK, "the_code", "the_state");
        // On success, result is true, code and state pass through unchanged and error is empty.
        assertEquals("javascript:loginResultFromApp({\"result\":true,\"code\":\"the_code\",\"state\":\"the_state\",\"error\":\"\"})",
                shadowOf(webView).getLastEvaluatedJavascript());

        respond(BaseResp.ErrCode.ERR_USER_CANCEL, null, null);
        // On cancel, null code and state become empty strings and error holds the errCode as text,
        // here -2 for ERR_USER_CANCEL.
        assertEquals("javascript:loginResultFromApp({\"result\":false,\"code\":\"\",\"state\":\"\",\"error\":\"-2\"})",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void authResultIsNotPassedOffShopHost() {
        // Moving the WebView to another host first means the result must not be delivered, so no
        // JavaScript is evaluated at all.
        webView.loadUrl("http://other.example/");
        respond(BaseResp.ErrCode.ERR_OK, "the_code", "the_state");
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }
}

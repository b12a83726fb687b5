/*
 * Receives callbacks from the WeChat SDK and turns a login (SendAuth) response into a JsonResult
 * posted on the default EventBus, then closes. The SDK handler is created in onCreate and reused
 * by onNewIntent, so intents arriving at an existing instance reach the same onReq/onResp
 * callbacks.
 */
package com.dalneno.youcaiweb.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dalneno.youcaiweb.JsonResults.JsonResult;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    protected IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return this newer intent instead of the one that
        // launched the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        baseReq.checkArgs();
    }

    @Override
    public void onResp(BaseResp baseResp) {

        // Responses of any other type are ignored and leave the activity open.
        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            JsonResult result = new JsonResult();
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                result.code = resp.code;
                result.result = true;
                result.state = resp.state;
            } else {
                result.result = false;
                // Only the numeric code is passed on, as text; for example, -2 becomes "-2".
                result.error = String.valueOf(baseResp.errCode);
            }
            // The result is posted for both success and failure, and then finish closes the
            // activity.
            EventBus.getDefault().post(result);
            finish();
        }
    }

}

/*
 * Turns the reply of an update check into one call of STCallBack.onFinished carrying a numeric
 * code and a string. A transport failure reports 2106, an empty body 2107 and a JSON error 2105. A
 * parsed reply with status 1 passes its patch fields as a JSON string under 2101. Any other status
 * passes the server message under 2100 plus that status.
 */
package com.android.suileyoo.opensdk.version;

import android.text.TextUtils;

import com.android.suileyoo.opensdk.common.STCallBack;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.android.suileyoo.opensdk.model.VersionResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本升级检查结果处理类
 */
final class VersionCheckHandler extends AsyncHttpResponseHandler {

    private final STCallBack callBack;

    VersionCheckHandler(STCallBack callBack) {
        super();
        this.callBack = callBack;
    }

    @Override
    public final void onFailure(Throwable error, String content) {
        callBack.onFinished(2106, "网络错误");
        super.onFailure(error, content);
    }

    @Override
    public final void onSuccess(String content) {
        try {
            if (TextUtils.isEmpty(content)) {
                callBack.onFinished(2107, "服务器错误");
                return;
            }
            VersionResponse response = VersionResponse.parse(content);
            // Only status 1 copies the patch fields, re-encoded as one JSON object string so the
            // callback still receives a plain String.
            if (response.getStatus() == 1) {
                JSONObject object = new JSONObject();

                /** 补丁文件唯一标识 */
                object.put("resId", response.getResId());
                /** 补丁文件地址 */
                object.put("resPath", response.getResPath());
                /** 版本升级提示信息 */
                object.put("upinfo", response.getUpInfo());
                /** 补丁文件名 */
                object.put("resName", response.getResName());
                /** 补丁文件大小 */
                object.put("resSize", response.getResSize());
                /** 补丁文件版本 */
                object.put("resVersion", response.getResVersion());
                /** 是否强制更新 */
                object.put("isEnforcement", response.isEnforcement());

                callBack.onFinished(2101, object.toString());
            } else {
                // The code is offset from 2100, so status 0 gives 2100 and status 3 gives 2103;
                // status 1 never reaches this branch.
                callBack.onFinished(2100 + response.getStatus(), response.getMessage());
            }
        } catch (JSONException e) {
            // Thrown by VersionResponse.parse or by the put calls above, so a partly built object
            // is never passed on.
            callBack.onFinished(2105, "数据解析错误");
            e.printStackTrace();
        }
    }
}

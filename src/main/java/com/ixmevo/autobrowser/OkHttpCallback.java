/*
 * Base callback that subclasses customise by overriding onFinish, which receives "success" or
 * "failure" along with either the response body or the exception message.
 */
package com.ixmevo.autobrowser;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 请求回调：onResponse 读出返回内容到 result，再由 onFinish 报告 success/failure
 */
public class OkHttpCallback implements Callback {

    protected String result;

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The body is read before the status is checked, so a 500 error page still reaches
        // onFinish as data.
        result = response.body().string();
        onFinish(response.isSuccessful() ? "success" : "failure", result);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        onFinish("failure", e.getMessage());
    }

    public void onFinish(String code, String data) {
    }
}

/*
 * Intercepts OkHttp calls. While a user is logged in, it reads a copy of each response body and
 * logs the user out when the JSON status field equals 2. The response itself is always returned
 * unchanged.
 */
package com.jalvozo.xunyu.network.interceptor;

import com.jalvozo.xunyu.account.UserManager;

import com.orhanobut.logger.Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONException;
import org.json.JSONObject;

public class BdussCheckInterceptor implements Interceptor {


    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        // The check depends only on the login state from UserManager; the request argument is not
        // consulted.
        if(isBdussExpired(request)){
            Logger.t("BdussCheckInterceptor").d("checkBdussExpired:: " + request.url().toString());
            ResponseBody body = response.body();
            if (null != body) {
                BufferedSource source = body.source();
                // Buffers the whole body and reads a clone, so the original source is left
                // unconsumed and callers can still read the body.
                source.request(Long.MAX_VALUE);
                Buffer buffer = source.buffer().clone();
                checkBdussExpired(buffer.readUtf8());
                buffer.close();
            }
        }
        return response;
    }

    //检测bdus是否失效
    private void checkBdussExpired(String response) {
        Logger.t("BdussCheckInterceptor").d("checkBdussExpired:: response :::" + response);
        try {
            JSONObject responseObj = new JSONObject(response);
            // A missing status gives 0, so only an explicit status of 2 calls logout(true).
            int status = responseObj.optInt("status");
            if (status == 2) {
                UserManager.getInstance().logout(true);
            }
        } catch (JSONException e) {
            Logger.t("BdussCheckInterceptor").d("checkBdussExpired:: response is not json format");
        }
    }

    private boolean isBdussExpired(Request request){
        return UserManager.getInstance().isLoggedIn();
    }
}

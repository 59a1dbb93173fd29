package com.jalvozo.xunyu.network.interceptor;

import com.jalvozo.xunyu.account.UserManager;

import d.f.a.f;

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
        Request request = chain.f();
        Response response = chain.proceed(request);
        if(isBdussExpired(request)){
            f.f("BdussCheckInterceptor").h("checkBdussExpired:: " + request.h().toString());
            ResponseBody body = response.a();
            if (null != body) {
                BufferedSource source = body.D();
                source.q0(Long.MAX_VALUE);
                Buffer buffer = source.l().clone();
                checkBdussExpired(buffer.L());
                buffer.close();
            }
        }
        return response;
    }

    //检测bdus是否失效
    private void checkBdussExpired(String response) {
        f.f("BdussCheckInterceptor").h("checkBdussExpired:: response :::" + response);
        try {
            JSONObject responseObj = new JSONObject(response);
            int status = responseObj.optInt("status");
            if (status == 2) {
                UserManager.getInstance().logout2(true);
            }
        } catch (JSONException e) {
            f.f("BdussCheckInterceptor").h("checkBdussExpired:: response is not json format");
        }
    }

    private boolean isBdussExpired(Request request){
        return UserManager.getInstance().isLoggedIn();
    }
}

package com.jalvozo.xunyu.scheme;

import java.util.HashMap;

public interface SchemeHandler {
    /**
     * 处理协议请求
     * @param page 页面标识 (open_local_page参数)
     * @param interfaceName 接口名称 (open_local_page参数)
     * @param params 业务参数
     */
    void handle(String page, String interfaceName, HashMap<String, String> params);
}

// Stand-in for the account SDK's resource helper: a string of the app's resources.
package com.baidu.pass.biometrics.base.utils;

import com.jalvozo.xunyu.BaseApplication;

public class ResUtils {
    public static String getString(int id) {
        return BaseApplication.Companion.getAppContext().getString(id);
    }
}

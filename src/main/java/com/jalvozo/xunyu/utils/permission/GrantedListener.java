/*
 * Listener that receives the permissions reported as granted.
 */
package com.jalvozo.xunyu.utils.permission;

public interface GrantedListener {
    void onGranted(String[] permissions);
}

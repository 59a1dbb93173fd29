package com.jalvozo.xunyu.event

/**
 * 登录事件
 *
 */
class LoginEvent

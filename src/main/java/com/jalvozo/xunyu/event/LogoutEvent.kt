package com.jalvozo.xunyu.event

/**
 * 登出事件
 *
 */
class LogoutEvent

package com.jalvozo.xunyu.event

/**
 * 升级弹窗已展示事件
 *
 */
class UpdateDialogShownEvent

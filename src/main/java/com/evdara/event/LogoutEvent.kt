package com.evdara.event

/**
 * * 退出登录通知
 */
class LogoutEvent { }

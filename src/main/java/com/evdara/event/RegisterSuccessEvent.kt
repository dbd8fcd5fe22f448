package com.evdara.event

/**
 * 注册成功通知
 */
class RegisterSuccessEvent { }

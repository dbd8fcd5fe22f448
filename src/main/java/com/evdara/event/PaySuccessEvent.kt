package com.evdara.event

/**
 * 支付成功通知
 */
class PaySuccessEvent { }

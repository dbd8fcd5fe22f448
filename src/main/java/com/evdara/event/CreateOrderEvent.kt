package com.evdara.event

/**
 * 下单成功通知
 */
class CreateOrderEvent { }

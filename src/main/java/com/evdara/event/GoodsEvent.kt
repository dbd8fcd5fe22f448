package com.evdara.event

/**
 * 传递商品信息
 */
data class GoodsEvent(val goods: String){}

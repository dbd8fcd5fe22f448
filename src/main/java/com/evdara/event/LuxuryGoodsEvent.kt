package com.evdara.event

/**
 * 传递贵品信息
 */
data class LuxuryGoodsEvent(val goods: String){}

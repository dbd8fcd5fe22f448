package com.evdara.ordercreate

/**
 * 下单类型
 */
enum class OrderCreateType {

    // 普通
    NORMAL,

    // 奢侈品
    LUXURY
}

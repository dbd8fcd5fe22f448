/*
 * Holds one shared string key for arguments passed to order creation.
 */
package com.evdara.ordercreate

/**
 * Description: 下单页
 */
class OrderCreateCommon {
    companion object {
        var ARG_ORDER_CREATE_TYPE = "ARG_ORDER_CREATE_TYPE"
            /**
             * Readable anywhere, but assignable only from inside the class.
             */
            private set
    }
}

package com.evdara.event

/**
 *  //修改联系人后通知
 */

data class ContactUpdateEvent(val contact: String){}

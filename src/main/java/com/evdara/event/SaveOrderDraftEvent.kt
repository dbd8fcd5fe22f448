package com.evdara.event

/**
 * 保存草稿通知
 */
class SaveOrderDraftEvent { }

/*
 * Exception type for order errors, built from a message.
 */
package com.evdara.pay

import com.evdara.exception.VoltooException

class OrderException(message: String) : VoltooException(message)

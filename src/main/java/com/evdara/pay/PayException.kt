/*
 * Exception type for payment errors, built from a message.
 */
package com.evdara.pay

import com.evdara.exception.VoltooException

class PayException(message: String) : VoltooException(message)

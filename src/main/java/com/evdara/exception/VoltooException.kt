/*
 * Open exception type whose single constructor requires a message, passed on to Exception.
 */
package com.evdara.exception

open class VoltooException: Exception {
    constructor(message: String) : super(message)
}

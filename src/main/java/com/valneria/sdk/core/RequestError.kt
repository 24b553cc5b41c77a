/*
 * Numeric code for each request error; the declaration order does not match code order, since 12
 * is listed before 11.
 */
package com.valneria.sdk.core

enum class RequestError(val code: Int) {
    EVENT_TIMEOUT(10),
    STOP_TRACKING(12),
    ALREADY_STARTED(11),
    NETWORK_FAILURE(40),
    NO_DEV_KEY(41),
    RESPONSE_CODE_FAILURE(50),
    QUEUE_FULL(51)
}

package com.valneria.sdk.core.attribution

/**
 * Indicates the install referrer could not be read over the given number of launches.
 */
class ReferrerReadFailedException(launches: Int) :
    Exception("Install referrer unreadable on $launches launches")

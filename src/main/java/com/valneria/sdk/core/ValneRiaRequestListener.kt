package com.valneria.sdk.core

/**
 * Listener interface for receiving callbacks about the status of ValneRia SDK requests.
 *
 *
 * This listener provides methods to handle both successful operations and errors.
 * Implement this interface if you need feedback on the outcome of your requests,
 * such as when starting the SDK or tracking events.
 */
interface ValneRiaRequestListener {
    /**
     * Called when the request operation is successful.
     */
    fun onSuccess()

    /**
     * Called when an error occurs during the request operation.
     *
     * @param code An integer representing the specific error code associated
     * with the failure.
     * @param error A descriptive string providing additional context about the error.
     */
    fun onError(code: Int, error: String)
}

/*
 * Same as the first variant: notifies a non-null listener's onSuccess, otherwise nothing.
 */
package com.valneria.sdk.core

internal fun startCoreSecondSuccess(listener: ValneRiaRequestListener?) = listener?.onSuccess()

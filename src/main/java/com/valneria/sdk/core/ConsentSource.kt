/*
 * Lists where consent can come from, including NONE.
 */
package com.valneria.sdk.core

enum class ConsentSource { MANUAL, TCF, GPP_US_NAT, NONE }

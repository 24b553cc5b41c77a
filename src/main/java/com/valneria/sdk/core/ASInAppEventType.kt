/*
 * Defines the event-name strings for in-app events as compile-time constants, so callers pass a
 * fixed name instead of typing the literal each time.
 */
package com.valneria.sdk.core

object ASInAppEventType {

    // region ValneRia special events
    const val LEVEL_ACHIEVED = "as_level_achieved"
    const val ADD_PAYMENT_INFO = "as_add_payment_info"
    const val ADD_TO_CART = "as_add_to_cart"
    /**
     * The string value writes wishlist as one word, unlike the constant name.
     */
    const val ADD_TO_WISH_LIST = "as_add_to_wishlist"
    const val COMPLETE_REGISTRATION = "as_complete_registration"
    const val TUTORIAL_COMPLETION = "as_tutorial_completion"
    const val INITIATED_CHECKOUT = "as_initiated_checkout"
    const val PURCHASE = "as_purchase"
    const val RATE = "as_rate"
    const val SEARCH = "as_search"
    /**
     * The constant name is singular but the string value ends in credits.
     */
    const val SPENT_CREDIT = "as_spent_credits"
    const val ACHIEVEMENT_UNLOCKED = "as_achievement_unlocked"
    const val CONTENT_VIEW = "as_content_view"
    const val TRAVEL_BOOKING = "as_travel_booking"
    const val SHARE = "as_share"
    const val INVITE = "as_invite"
    const val LOGIN = "as_login"
    const val RE_ENGAGE = "as_re_engage"
    const val UPDATE = "as_update"
    const val OPENED_FROM_PUSH_NOTIFICATION = "as_opened_from_push_notification"
    const val LIST_VIEW = "as_list_view"
    const val SUBSCRIBE = "as_subscribe"
    const val START_TRIAL = "as_start_trial"
    const val AD_CLICK = "as_ad_click"
    const val AD_VIEW = "as_ad_view"
    const val LOCATION_CHANGED = "as_location_changed"
    const val LOCATION_COORDINATES = "as_location_coordinates"
    const val ORDER_ID = "as_order_id"
    const val CUSTOMER_SEGMENT = "as_customer_segment"
    const val AD_REVENUE = "as_ad_revenue"
    // endregion

    // region ValneRia system events
    const val APP_INSTALL = "app_install"
    /**
     * Unlike every name above, these two system names have no as_ prefix.
     */
    const val APP_OPEN = "app_open"
    // endregion
}

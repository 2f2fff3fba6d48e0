/*
 * The user properties a remote config may carry; it carries nothing yet.
 */
package com.eltenix.analytics.internal.backend.repository

class UserProperties

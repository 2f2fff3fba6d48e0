/*
 * The back end's data of a user; it carries nothing yet.
 */
package com.eltenix.analytics.internal.backend.repository

class UserData

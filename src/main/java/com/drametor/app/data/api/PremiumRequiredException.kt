/*
 * An exception with the fixed message "premium_required" and no cause.
 */
package com.drametor.app.data.api

class PremiumRequiredException : Exception("premium_required")

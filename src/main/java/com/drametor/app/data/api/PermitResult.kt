/*
 * Three permission outcomes that keep a network failure apart from a denial.
 */
package com.drametor.app.data.api

sealed interface PermitResult {
    data object Granted : PermitResult
    data object Denied : PermitResult
    data object NetworkError : PermitResult
}

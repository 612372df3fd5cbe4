/*
 * A content type lambda that returns null for every item given.
 */
package com.drametor.app.ui.shorts

private val nullContentType: (Any?) -> Nothing? = { null }

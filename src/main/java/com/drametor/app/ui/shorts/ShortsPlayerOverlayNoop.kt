/*
 * A shared lambda that takes no arguments and does nothing.
 */
package com.drametor.app.ui.shorts

private val noop = {}

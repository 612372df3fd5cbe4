/*
 * Builds keys by prefixing the string with "pd-", so "42" becomes "pd-42".
 */
package com.drametor.app.ui.shorts

internal val PdKey: (String) -> Any = { "pd-$it" }

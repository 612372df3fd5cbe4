/*
 * Gson-mapped wrapper of PdItem entries; a missing "items" key yields an empty list.
 */
package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

data class PdramasResponse(
    @SerializedName("items") val items: List<PdItem> = emptyList()
)

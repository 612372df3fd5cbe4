package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

/** Pages of a chapter. */
data class ChapterPagesResponse(
    @SerializedName("pages") val pages: List<ChapterPage> = emptyList()
)

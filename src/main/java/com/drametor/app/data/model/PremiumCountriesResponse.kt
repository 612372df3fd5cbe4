/*
 * Gson-mapped PremiumCountry list, left empty when "countries" is absent.
 */
package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

data class PremiumCountriesResponse(
    @SerializedName("countries") val countries: List<PremiumCountry> = emptyList()
)

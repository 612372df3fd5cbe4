/*
 * Adds one clickable chip per distinct country code to a lazy list, with the response's own
 * country placed first. Selection lives in selectedCountryState: a null value makes the response's
 * country appear selected, and tapping a chip writes that chip's code into the state. If no
 * countries have been loaded, three fallback entries are shown instead.
 */
package com.drametor.app.ui.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drametor.app.data.model.PremiumCountry
import com.drametor.app.data.model.PremiumPlansResponse
import com.drametor.app.ui.theme.brandAccent
import com.drametor.app.ui.theme.outfitFontFamily

internal class CountryChipsContent(
    private val countryListState: MutableState<List<PremiumCountry>>,
    private val data: PremiumPlansResponse,
    private val selectedCountryState: MutableState<String?>
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        // Fallback countries when none have been loaded
        val countries = countryListState.value.ifEmpty {
            listOf(
                PremiumCountry("ET", "Ethiopia", "", "ETB", "+251", ""),
                PremiumCountry("UG", "Uganda", "", "UGX", "+256", ""),
                PremiumCountry("US", "Global", "", "USD", "", "")
            )
        }

        // Keeps the first entry for each code, because duplicate codes would also clash as
        // lazy-list keys, which must be unique.
        val uniqueCountries = countries.distinctBy { it.code }

        // The response's own country comes first
        val sortedCountries =
            uniqueCountries.filter { it.code == data.country } +
                uniqueCountries.filterNot { it.code == data.country }

        // Items are keyed by code. For example, with the fallback list and data.country "UG", the
        // order becomes Uganda, Ethiopia, Global.
        scope.items(sortedCountries, key = { it.code }) { country ->
            // Without an explicit choice, the response's country counts as selected
            val selected =
                selectedCountryState.value == country.code ||
                    (
                        selectedCountryState.value == null &&
                            data.country == country.code
                        )

            // Tapping stores the chip's code, which replaces the response-country default. Tapping
            // the same chip again keeps it selected, because nothing here clears the state.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (selected) brandAccent else Color.Transparent)
                    .clickable { selectedCountryState.value = country.code }
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            ) {
                Text(
                    text = "${country.name} · ${country.currency}",
                    color = if (selected) Color.Black else Color(0xFF94A3B8),
                    fontSize = 12.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    fontFamily = outfitFontFamily
                )
            }
        }
    }
}

/*
 * Builds a payment-method picker from a PremiumPlansResponse and lays the methods out as
 * selectable cards, two per row. The selected id lives in a MutableState that the caller shares.
 * Each card compares its method id with that state to choose its background, border and text
 * styling. A click goes through a SelectPaymentMethodAction that is remembered for each method.
 * Each card shows the method's icon text followed by its label.
 */
package com.drametor.app.ui.subscription

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drametor.app.data.model.PaymentMethod
import com.drametor.app.data.model.PremiumPlansResponse
import com.drametor.app.ui.theme.brandAccent
import com.drametor.app.ui.theme.outfitFontFamily

@Composable
private fun PaymentMethodButtonContent(
  method: PaymentMethod,
  isSelected: Boolean
) {
  val payLabel = paymentMethodLabel(method)
  Row(
    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    PaymentMethodLogo(method)
    Spacer(Modifier.width(10.dp))
    // A selected card uses white semibold text and any other card uses light gray medium text,
    // matching the card's border and background change.
    Text(
      text = payLabel,
      color = if (isSelected) Color.White else Color(0xFFCCCCCC),
      fontSize = 12.sp,
      fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
      fontFamily = outfitFontFamily,
      textAlign = TextAlign.Start
    )
  }
}

/**
 * ifBlank covers both an empty label and one of only whitespace, and either falls back to the
 * method's name.
 */
private fun paymentMethodLabel(method: PaymentMethod): String = method.label.ifBlank { method.name }

@Composable
private fun PaymentMethodLogo(method: PaymentMethod) {
  // The icon string is drawn as 18sp text rather than loaded as an image.
  Text(text = method.icon, fontSize = 18.sp)
}

/**
 * Reading .value during composition subscribes the caller to the state, so the cards recompose
 * whenever the selection changes.
 */
private fun selectedMethodOf(selectedMethod: MutableState<String>): String =
  selectedMethod.value

internal class PaymentMethodsItem(
  private val response: PremiumPlansResponse,
  private val selectedMethod: MutableState<String>
) {
  @Composable
  fun invoke(scope: LazyItemScope) {
    Column(
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      Text(
        text = "PAYMENT METHOD",
        color = Color(0xFF64748B),
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = outfitFontFamily,
        letterSpacing = 0.8.sp
      )
      Spacer(Modifier.height(8.dp))
      val orderedRows =
        response.methods.filter { it.id != "stars" }
      Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
      ) {
          // chunked(2) splits the list into rows, so five methods give rows of 2, 2 and 1.
          for (pair in orderedRows.chunked(2)) {
            Row(
              modifier = Modifier.fillMaxWidth(),
              horizontalArrangement = Arrangement.spacedBy(8.dp),
              verticalAlignment = Alignment.Top
            ) {
              for (method in pair) {
                val isSel = selectedMethodOf(selectedMethod) == method.id
                val bgColor = if (isSel) Color(0xFF1E293B) else Color(0xFF0F1520)
                val shape = RoundedCornerShape(10.dp)
                // Both states use a 1dp stroke, and only the colour changes, from faint white to
                // the brand accent.
                val border = BorderStroke(if (isSel) 1.dp else 1.dp, if (isSel) brandAccent else Color.White.copy(alpha = 0.08f))
                // The remember call is keyed on method, so the same click handler instance
                // survives recomposition until the method changes.
                val onSelect = remember(method) { SelectPaymentMethodAction(method, selectedMethod) }
                Surface(
                  modifier = Modifier.weight(1f).clickable(onClick = onSelect),
                  shape = shape,
                  color = bgColor,
                  border = border
                ) {
                  PaymentMethodButtonContent(method, isSel)
                }
              }
              // Keeps a lone button in the last row at half width.
              if (pair.size == 1) {
                Spacer(Modifier.weight(1f))
              }
            }
          }
      }
    }
  }
}

package com.drametor.app.ui.theme

// The capitalised spellings of the theme values in Theme.kt (a file of their own, since the JVM
// getters of both spellings share one name).
val BrandAccent = brandAccent
val BrandDark = brandDark
val BrandSurface = brandSurface
val BrandTextSecondary = brandTextSecondary
val OutfitFontFamily = outfitFontFamily

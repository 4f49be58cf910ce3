/*
 * Maps a string to a copy with surrounding whitespace trimmed.
 */
package com.solvotor.extam.ui

internal object VendorTagTrim : Function1<String, CharSequence> {

	override fun invoke(it: String): CharSequence {
		return it.trim()
	}
}

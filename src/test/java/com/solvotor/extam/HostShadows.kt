/*
 * Shadows Resources.getIdentifier for the Robolectric tests: a leading "@" is dropped and the rest
 * goes to the real method. So "@drawable/ic_bank" is looked up as "drawable/ic_bank", and a name
 * without "@" passes through unchanged.
 */
package com.solvotor.extam

import android.content.res.Resources
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowResources
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * The host's part (not the app's): Android resolves a name written "@drawable/ic_bank" in getIdentifier, as the
 * app's icon look-ups do (ListItemsAdapter, CreateUpdateCategoryAdapter); Robolectric's resource table does not
 * strip the "@". Registered in robolectric.properties.
 */
@Implements(Resources::class)
class ResourceNamesShadow : ShadowResources() {
    @RealObject private lateinit var real: Resources

    @Implementation
    fun getIdentifier(name: String, defType: String?, defPackage: String?): Int =
        reflector(Direct_::class.java, real).getIdentifier(name.removePrefix("@"), defType, defPackage)

    @ForType(Resources::class)
    interface Direct_ {
        @Direct fun getIdentifier(name: String, defType: String?, defPackage: String?): Int
    }
}

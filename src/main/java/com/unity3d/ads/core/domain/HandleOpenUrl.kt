/*
 * Declares a suspending, function-like contract for opening a URL on behalf of an ad object.
 */
package com.unity3d.ads.core.domain

import android.content.Intent
import com.unity3d.ads.core.data.model.AdObject

interface HandleOpenUrl {
    /**
     * Callers may omit the last three arguments, which default to a view action, null extras and
     * no chooser.
     */
    suspend operator fun invoke(
        adObject: AdObject,
        url: String,
        referrer: String,
        action: String = Intent.ACTION_VIEW,
        extras: Map<String, Any>? = null,
        showChooser: Boolean = false,
    )
}

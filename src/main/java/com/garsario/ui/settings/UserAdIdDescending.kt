/*
 * Orders UserAd items by id, largest first, by swapping the compareTo operands.
 */
package com.garsario.ui.settings

import com.garsario.core.model.UserAd

internal class UserAdIdDescending : Comparator<UserAd> {
    override fun compare(a: UserAd, b: UserAd) = b.id.compareTo(a.id)
}

/*
 * A key function that ignores its item and always returns null.
 */
package com.garsario.ui.youtube

internal object DefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}

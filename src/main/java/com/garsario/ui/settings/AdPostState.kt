/*
 * Names the four states that AdPostForm.adState can hold.
 */
package com.garsario.ui.settings

enum class AdPostState { IDLE, LOADING, SUCCESS, ERROR }

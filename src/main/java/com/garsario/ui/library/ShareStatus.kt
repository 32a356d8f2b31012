package com.garsario.ui.library

/** Lifecycle of a folder's share action. */
enum class ShareStatus { IDLE, LOADING, DONE, ERROR }

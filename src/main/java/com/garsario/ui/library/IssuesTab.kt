/*
 * Names the two issue views: duplicates and incomplete items.
 */
package com.garsario.ui.library

enum class IssuesTab { DUPLICATES, INCOMPLETE }

/*
 * Names the eight admin sections, one enum constant per tab.
 */
package com.garsario.ui.admin

enum class AdminTab { ADS, PENDING, REPORTED, SUGGESTIONS, BUG_REPORTS, APPS, CONFIG, STATS }

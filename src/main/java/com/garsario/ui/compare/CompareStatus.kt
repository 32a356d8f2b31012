package com.garsario.ui.compare

/** حالة العنصر بالنسبة لمجلدي A و B */
enum class CompareStatus { ONLY_A, ONLY_B, SAME, DIFF_SIZE }

package com.garsario.ui.library

import com.garsario.core.model.DuplicateGroup

/** عنقود من المجموعات المكرّرة التي تشترك في نفس مجموعة المجلّدات الفرعية. */
data class DuplicateFolderCluster(
    val folderKeys: List<String>, // مفاتيح المجلّدات الفرعية المشتركة
    val groups: List<DuplicateGroup>, // المجموعات التي ضمّتها
)

package com.garsario.ui.library

import com.garsario.core.model.DuplicateGroup

/** عنصر قائمة "المكرّر": إمّا مجموعة مفردة (ومنها مجموعات الربط الخاطئ التي
 *  لا تنضمّ لأي عنقود)، أو عنقود عبر مجلّدات. */
sealed class DuplicateListItem {
    /**
     * Used for lone groups and for every mislink group.
     */
    data class Single(val group: DuplicateGroup) : DuplicateListItem()
    /**
     * Holds two or more groups sharing the same subfolder set.
     */
    data class Cluster(val cluster: DuplicateFolderCluster) : DuplicateListItem()
}

/*
 * Builds the duplicate list: groups whose reason starts with the mislink prefix stay single; the
 * rest are keyed by their sorted distinct subfolders, and a key shared by two or more groups
 * across two or more folders becomes one cluster. Items are ordered by total bytes, largest first.
 */
@file:JvmName("DuplicateFolderClusterKt")

package com.garsario.ui.library

import com.garsario.core.model.DuplicateGroup

private const val MISLINK_REASON_PREFIX = "نفس الرابط لأرقام حلقات مختلفة"

fun buildDuplicateListItems(groups: List<DuplicateGroup>): List<DuplicateListItem> {
    val (mislinks, clusterable) = groups.partition { it.reason.startsWith(MISLINK_REASON_PREFIX) }
    val items = mutableListOf<DuplicateListItem>()
    // Blank subfolder names collapse to the empty key.
    clusterable
        .groupBy { it.entries.map { e -> e.subFolder.ifBlank { "" } }.toSortedSet().toList() }
        .forEach { (folders, gs) ->
            if (folders.size >= 2 && gs.size >= 2) {
                items.add(DuplicateListItem.Cluster(DuplicateFolderCluster(folders, gs)))
            } else {
                gs.forEach { items.add(DuplicateListItem.Single(it)) }
            }
        }
    mislinks.forEach { items.add(DuplicateListItem.Single(it)) }
    return items.sortedByDescending { item ->
        when (item) {
            is DuplicateListItem.Cluster ->
                item.cluster.groups.sumOf { g -> g.entries.sumOf { it.sizeBytes } }
            is DuplicateListItem.Single -> item.group.entries.sumOf { it.sizeBytes }
        }
    }
}

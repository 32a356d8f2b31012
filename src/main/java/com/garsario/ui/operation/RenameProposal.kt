package com.garsario.ui.operation

/**
 * اقتراح إعادة تسمية لملف: الاسم القديم والجديد، وهل هو معتمد
 * (افتراضياً معتمد ما لم يكن الاسم الجديد فارغاً).
 */
data class RenameProposal(val oldName: String, val newName: String, val approved: Boolean = newName.isNotBlank())

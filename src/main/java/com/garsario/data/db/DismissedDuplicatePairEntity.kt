package com.garsario.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Key of one dismissed duplicate pair (see DismissedDuplicateDao). */
@Entity(tableName = "dismissed_duplicate_pairs")
data class DismissedDuplicatePairEntity(@PrimaryKey val key: String)

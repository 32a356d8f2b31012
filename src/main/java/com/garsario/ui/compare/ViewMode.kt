package com.garsario.ui.compare

/** وضع العرض : قائمة مسطّحة · شجرة · مجمّع */
private enum class ViewMode { LIST, TREE, GROUPED }

package com.garsario.ui.compare

/** وضع العرض : قائمة مسطّحة · شجرة · مجمّع */
enum class ViewMode { LIST, TREE, GROUPED }

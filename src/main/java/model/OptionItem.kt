package model

/** One entry of a SelectDialog; choosing it hands on [value]. */
data class OptionItem(val id: Int, val title: String, val value: Any = id)

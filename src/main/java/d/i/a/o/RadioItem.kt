package d.i.a.o

/** An item of a radio list: its [id], the [title] shown, and the [value] a pick passes on (the id unless given). */
class RadioItem @JvmOverloads constructor(val id: Int, val title: String, val value: Any = id)

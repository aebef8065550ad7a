package refs

/** Mutable holders shared by the float ball's touch listener across its touch events. */
class FloatRef(var value: Float = 0f)

class IntRef(var value: Int = 0)

class BoolRef(var value: Boolean = false)

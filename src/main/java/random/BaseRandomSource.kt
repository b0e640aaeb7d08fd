package random

import java.util.Random

/** A [RandomSource] that draws every number from the [Random] that [currentRandom] gives. */
public abstract class BaseRandomSource : RandomSource() {
    public abstract fun currentRandom(): Random

    override fun nextInt(): Int = currentRandom().nextInt()
    override fun nextIntBelow(bound: Int): Int = currentRandom().nextInt(bound)
}

/*
 * Declares integer randomness, with a serializable Default that forwards each call to
 * platformDefault, which PlatformImplementations supplies once when the companion initializes.
 */
package random

import platform.PlatformImplementations
import java.io.Serializable

public abstract class RandomSource {
    public abstract fun nextInt(): Int
    public abstract fun nextIntBelow(bound: Int): Int

    public companion object {
        public val Default: DefaultRandom = DefaultRandom()

        public val platformDefault: RandomSource = PlatformImplementations.instance.defaultRandom()
    }

    public class DefaultRandom : RandomSource(), Serializable {
        override fun nextInt(): Int = platformDefault.nextInt()
        override fun nextIntBelow(bound: Int): Int = platformDefault.nextIntBelow(bound)
    }
}

package platform

import random.PlatformRandom
import random.RandomSource

/** What this platform provides to the library parts. */
public class PlatformImplementations {
    public fun defaultRandom(): RandomSource = PlatformRandom()

    public companion object {
        public val instance: PlatformImplementations = PlatformImplementations()
    }
}

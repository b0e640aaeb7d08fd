/*
 * Gives each thread its own lazily created java.util.Random through a ThreadLocal.
 */
package random

import java.util.Random

public class PlatformRandom : BaseRandomSource() {
    private val randoms = object : ThreadLocal<Random>() {
        override fun initialValue(): Random = Random()
    }

    override fun currentRandom(): Random = randoms.get()
}

/*
 * Checks that RandomSource's default is the platform one and that its draws vary: 100 ints mostly
 * distinct, 1000 draws below 7 hitting each of 0 to 6, and a bound of 0 rejected.
 */
package random

import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RandomSourceTest {
    @Test
    fun defaultDrawsFromThePlatformRandom() {
        assertTrue(RandomSource.platformDefault is PlatformRandom)
        val ints = (1..100).map { RandomSource.Default.nextInt() }.toSet()
        assertTrue(ints.size > 90)
        val below = (1..1000).map { RandomSource.Default.nextIntBelow(7) }.toSet()
        assertTrue(below == (0..6).toSet())
        assertThrows(IllegalArgumentException::class.java) { RandomSource.Default.nextIntBelow(0) }
    }
}

package seed

import kotlin.random.Random

object SeedProvider {
    /** The seed the start was given; without one, every run draws a new seed. */
    var givenSeed: Long? = null

    fun getSeed(): Long = givenSeed ?: Random.nextLong()
}

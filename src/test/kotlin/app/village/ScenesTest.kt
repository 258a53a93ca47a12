/*
 * Checks each scene end to end: it builds a village from arguments, plays it into a buffer through
 * play or steps update by hand, and parses the printed step lines back into entries, positions and
 * facing. Other tests check routes over the waypoints and arguments that name no scene.
 */
package app.village

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import query.NameQuery
import rs.lib.mp.spine.SpineObject
import view.BodyActor

class ScenesTest {
    /** A printed step: its time, its entry, and the man's x and z, alpha and facing as it begins. */
    data class Step(val time: Float, val entry: Triple<Int, Int, Int>, val x: Float, val z: Float, val line: String)

    /**
     * Reads a step line's time, the entry's three numbers, x and z, skipping y; "   0.528 s  (4,
     * 12, 0)  x    0.0  y   0.0  z   0.0" gives Step(0.528, (4, 12, 0), 0, 0).
     */
    private val stepLine = Regex("""^\s*([\d.]+) s\s+\((\d+), (-?\d+), (-?\d+)\)\s+x\s+(-?[\d.]+)\s+y\s+\S+\s+z\s+([\d.]+)""")

    private fun play(vararg args: String): Pair<Village, List<String>> {
        val village = buildVillage(args.toList())!!
        val out = ByteArrayOutputStream()
        play(village, PrintStream(out, true))
        return village to out.toString().lines()
    }

    /**
     * Lines that are not step lines, such as the end line and the trailing empty one, are dropped
     * here.
     */
    private fun steps(lines: List<String>) = lines.mapNotNull { line ->
        stepLine.find(line)?.groupValues?.let { g ->
            Step(g[1].toFloat(), Triple(g[2].toInt(), g[3].toInt(), g[4].toInt()), g[5].toFloat(), g[6].toFloat(), line)
        }
    }

    private fun spineOf(village: Village, name: String): List<SpineObject> =
        village.host.stage.queryChildren(NameQuery(name)).map { (it as BodyActor).getBody()!!.getDisplayObject() }

    private fun animation(spine: SpineObject) = spine.state.getCurrent(0)?.animationName

    private fun point(village: Village, id: Int) = village.host.waypoints.getPoint(id).getPosition()

    @Test
    fun chickenRoundsRepeatCarryingTheChicken() {
        val (village, lines) = play("chicken", "120")
        val walks = steps(lines).filter { it.entry.second == 1 }.map { it.entry.third }
        val round = listOf(9, 12, 14, 15, 10, 11, 13, 20, 3, 2)
        // The first twenty walk targets are the same ten-stop round twice, so 120 s covers at
        // least two rounds.
        assertEquals(round + round, walks.take(20))
        val entries = steps(lines).map { it.entry }
        val goIn = entries.indexOf(Triple(4, 7, 0))
        // After going in, the man waits 2000 ms, comes out, and the next round starts at waypoint
        // 9.
        assertEquals(listOf(Triple(5, 2000, 0), Triple(4, 8, 0), Triple(4, 1, 9)), entries.subList(goIn + 1, goIn + 4))
        assertTrue(lines.any { "walk/walk_carry" in it })
        // The carried chicken shows on slot object, held on bone hand_r.
        assertTrue("slots {object=chicken}, held on {object=hand_r}" in lines.first { it.startsWith("end:") })
        assertTrue(village.man in village.host.stage.getChildren())
    }

    @Test
    fun miniSceneWalksOutPlaysAndWalksBackTheSameWay() {
        val (village, lines) = play("mini", "2", "500")
        val steps = steps(lines)
        assertEquals(listOf(Triple(5, 500, 0), Triple(4, 12, 0), Triple(4, 15, 0), Triple(4, 8, 0)), steps.take(4).map { it.entry })
        // The 500 ms pause loses 33 ms a frame and ends on the sixteenth (500 - 16 × 33 = -28), so
        // entry 12 prints at 0.528 s.
        assertTrue(steps[1].time >= 0.5f)
        val scene = steps.indexOfFirst { it.entry == Triple(4, 2002, 0) }
        // The outward walks, between coming out and the scene's own action 2002.
        val out = steps.subList(4, scene).map { it.entry.third }
        val route = village.host.waypoints.findRoute(2, out.last())
        assertTrue(out.last() in listOf(9, 0, 1, 3))
        assertEquals(route.drop(1), out)
        // The way back is the same route reversed, ending at the house; the last two steps are
        // going in and leaving the stage.
        assertEquals(route.reversed().drop(1), steps.subList(scene + 1, steps.size - 2).map { it.entry.third })
        // Walks snap to the target, so the scene starts exactly on the last waypoint; a waypoint's
        // y is the world z.
        assertEquals(point(village, out.last()).getX(), steps[scene].x)
        assertEquals(point(village, out.last()).getY(), steps[scene].z)
        assertTrue("mini_scene/look_in_the_sky" in steps[scene].line)
        assertTrue("rotation/rotation" in steps[scene + 1].line)
        assertEquals(listOf(Triple(4, 7, 0), Triple(4, 13, 0)), steps.takeLast(2).map { it.entry })
        assertTrue(village.man !in village.host.stage.getChildren())
        assertEquals(0f, village.man.getBody()!!.getDisplayObject().alpha)
    }

    @Test
    fun shakeOnesFistPlaysAtTheHouseAndEndsHiddenOnIt() {
        val (village, lines) = play("mini", "5")
        val entries = steps(lines).map { it.entry }
        // Without a pause argument the first entry waits 0 ms, and index 5 walks nowhere.
        assertEquals(listOf(Triple(5, 0, 0), Triple(4, 12, 0), Triple(4, 15, 0), Triple(4, 2005, 0), Triple(4, 13, 0)), entries)
        assertEquals("shake one's fist", animation(spineOf(village, "home").single()))
        val man = village.man
        assertEquals(listOf(300f, 0f, 455f), listOf(man.worldX, man.worldY, man.worldZ))
        assertEquals(0f, man.getBody()!!.getDisplayObject().alpha)
    }

    @Test
    fun feedChickenFeedsEveryChickenAtRouteTwentysEnd() {
        val village = buildVillage(listOf("mini", "6"))!!
        val chickens = spineOf(village, "chicken")
        assertTrue(chickens.size >= 2)
        village.scene.start()
        val walks = mutableListOf<Int>()
        // Steps update by hand, not through play, to check the chickens on every frame before
        // action 2006.
        while (village.scene.getCurrentEntry() != Triple(4, 2006, 0)) {
            chickens.forEach { assertNull(animation(it)) }
            assertTrue(village.scene.update(FRAME_MS))
            // A walk is recorded once, however many frames it takes.
            village.scene.getCurrentEntry().let { if (it.second == 1 && walks.lastOrNull() != it.third) walks.add(it.third) }
        }
        assertEquals(listOf(3, 20), walks)
        chickens.forEach { assertEquals("eat", animation(it)) }
        while (village.scene.update(FRAME_MS)) continue
    }

    @Test
    fun swimmingTakesEitherWayToTheWaterAndRepeatsForItsSeed() {
        val ways = listOf(1, 2).map { seed ->
            val (village, lines) = play("swimming", "$seed")
            // The same seed must print the same lines.
            assertEquals(lines, play("swimming", "$seed").second)
            val steps = steps(lines)
            val entries = steps.map { it.entry }
            assertEquals(listOf(Triple(4, 12, 0), Triple(4, 14, 0)), entries.subList(1, 3))
            val jump = entries.indexOf(Triple(4, 2000, 0))
            assertEquals(point(village, 18).getX() + 105f, steps[jump + 1].x, 5f)
            val laps = entries.count { it.second == 2003 }
            assertTrue(laps == 2 || laps == 4)
            // 2001 with 1 faces right and the lap swims right; the next, with 0, faces left and back.
            val float = entries.indexOf(Triple(4, 2001, 1))
            assertTrue("faces right" in steps[float + 1].line && "faces left" in steps[float + 5].line)
            assertEquals(steps[float + 2].x + 380f, steps[float + 3].x, 3f)
            // Getting out slides only while its first animation plays, and ends after the shake.
            val out = entries.indexOf(Triple(4, 2005, 0))
            assertEquals(66f, steps[out].x - steps[out + 1].x, 3f)
            // Every animation lasts ANIMATION_LENGTH, 2 s, so the 4 s span equals two animation
            // lengths.
            assertEquals(4f, steps[out + 1].time - steps[out].time, 0.1f)
            assertEquals(listOf(Triple(4, 1, 2), Triple(4, 7, 0), Triple(4, 13, 0)), entries.takeLast(3))
            assertTrue("skin swimsuit" in lines.first { it.startsWith("end:") })
            assertEquals(listOf("animation", "animation"), listOf("splash", "splash_loop").map { animation(spineOf(village, it).single()) })
            // Which way the seed picked: with entry 2008 the man runs to waypoint 18; otherwise he
            // comes out of the house and walks there.
            if (Triple(4, 2008, 0) in entries) {
                val run = entries.indexOf(Triple(4, 2006, 18))
                assertEquals(2008, entries[run - 1].second)
                assertEquals(1.4f, steps[run].time - steps[run - 1].time, 0.1f)
                assertEquals(455f, steps[run].z)
                assertTrue("jump_after_run" in steps[jump].line)
                // Printed lines lack the mix time, so a fresh village with the same seed is
                // stepped to the run entry to read it.
                val again = buildVillage(listOf("swimming", "$seed"))!!.also { it.scene.start() }
                while (again.scene.getCurrentEntry() != Triple(4, 2006, 18)) again.scene.update(FRAME_MS)
                assertEquals(0.3f, again.man.getBody()!!.getDisplayObject().state.getCurrent(0)!!.mixDuration)
                "run"
            } else {
                assertEquals(listOf(Triple(4, 8, 0), Triple(4, 1, 18)), entries.subList(3, 5))
                assertEquals(2007, entries[jump - 1].second)
                assertTrue("jump_water" in steps[jump].line)
                "walk"
            }
        }
        // Seeds 1 and 2 must cover both ways.
        assertEquals(setOf("run", "walk"), ways.toSet())
    }

    @Test
    fun everyWaypointIsReachableFromTheHouse() {
        val waypoints = buildVillage(listOf("chicken"))!!.host.waypoints
        // A route to its own start is just that one id.
        assertEquals(listOf(2), waypoints.findRoute(2, 2))
        for (id in 0..20) {
            val route = waypoints.findRoute(2, id)
            assertEquals(listOf(2, id), listOf(route.first(), route.last()))
            // Each consecutive pair on a route must be linked.
            route.zipWithNext().forEach { (a, b) -> assertTrue(b in waypoints.getPoint(a).links) }
        }
    }

    @Test
    fun argumentsThatNameNoSceneGiveNone() {
        // Empty, an unknown name, mini without an index, with an out-of-range index or with a
        // non-number, chicken with two numbers, and a non-numeric seed.
        for (args in listOf(listOf(), listOf("dance"), listOf("mini"), listOf("mini", "7"), listOf("mini", "x"),
                listOf("chicken", "1", "2"), listOf("swimming", "seed"))) {
            assertNull(buildVillage(args), args.toString())
        }
    }
}

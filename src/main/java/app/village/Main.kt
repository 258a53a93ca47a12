/*
 * Turns the arguments into a scene, plays it in fixed frames of scene time and prints a line
 * whenever the scene takes a new queue entry, then the final skin and slots and each stage child's
 * animation. buildVillage wires the shared SceneHost and the man into the scene; play calls start
 * once, then update every frame.
 */
package app.village

import app.village.scene.ActorScene
import app.village.scene.ChickenScene
import app.village.scene.MiniScene
import app.village.scene.SceneHost
import app.village.scene.SwimmingScene
import java.io.PrintStream
import java.util.Locale
import kotlin.system.exitProcess
import rs.lib.mp.spine.SpineObject
import seed.SeedProvider
import view.BodyActor

/**
 * Integer division: 1000 / 30 is 33, so each frame advances 33 ms and 30 frames make 0.99 s.
 */
const val FRAME_MS = 1000L / 30
const val USAGE = "usage: chicken [SECONDS] | mini INDEX(0-6) [PAUSE_MS] | swimming [SEED]"

/** The village, the man and the scene he plays; limitMs stops a scene that never ends. */
class Village(val host: SceneHost, val man: BodyActor, val scene: ActorScene, val limitMs: Long?)

/** Builds the village and the scene that the arguments name, or null when they name none. */
fun buildVillage(args: List<String>): Village? {
    val name = args.firstOrNull()
    /**
     * A non-numeric argument returns null from buildVillage itself, so "swimming seed" names no
     * scene.
     */
    val numbers = args.drop(1).map { it.toIntOrNull() ?: return null }
    val host = SceneHost()
    val man = BodyActor("man", SpineObject())
    val scene = when {
        name == "chicken" && numbers.size <= 1 -> ChickenScene(host, man)
        // numbers[0] is read only after the size check passes; "mini 2 500" gives index 2 and
        // variant 500, and "mini 5" gives variant 0.
        name == "mini" && numbers.size in 1..2 && numbers[0] in 0..6 ->
            MiniScene(host, man, numbers[0]).apply { setVariant(numbers.getOrElse(1) { 0 }) }
        name == "swimming" && numbers.size <= 1 -> {
            // Set before the scene is built; with no seed it is null and SeedProvider draws a
            // fresh one.
            SeedProvider.givenSeed = numbers.firstOrNull()?.toLong()
            SwimmingScene(host, man)
        }
        else -> return null
    }
    /**
     * Only the chicken scene is cut off: "chicken" runs 60 000 ms and "chicken 120" runs 120 000
     * ms; the others run until update returns false.
     */
    val limitMs = if (scene is ChickenScene) numbers.getOrElse(0) { 60 } * 1000L else null
    return Village(host, man, scene, limitMs)
}

/** Plays the scene at 30 frames a second of scene time, printing each step as it begins. */
fun play(village: Village, out: PrintStream) {
    val spine = village.man.getBody()!!.getDisplayObject()
    var time = 0L
    var entry: Triple<Int, Int, Int>? = null
    village.scene.start()
    while ((village.limitMs == null || time < village.limitMs) && village.scene.update(FRAME_MS)) {
        // Compared by identity, so a new entry object prints even when it equals the last one.
        if (village.scene.getCurrentEntry() !== entry) {
            entry = village.scene.getCurrentEntry()
            // Locale.ROOT keeps a dot as the decimal point.
            out.println(
                String.format(
                    Locale.ROOT, "%8.3f s  %-16s x %6.1f  y %5.1f  z %5.1f  alpha %.1f  faces %-5s  %s",
                    time / 1000f, entry, village.man.worldX, village.man.worldY, village.man.worldZ, spine.alpha,
                    if (spine.skeleton.scaleX > 0f) "left" else "right", animationOf(spine)
                )
            )
        }
        // Advanced after printing, so the first entry shows 0.000 s.
        time += FRAME_MS
    }
    out.println("end: skin ${spine.skeleton.skin}, slots ${spine.skeleton.slotAttachments}, held on ${spine.skeleton.slotBones}")
    for (child in village.host.stage.getChildren()) {
        out.println("${child.name}: ${animationOf((child as BodyActor).getBody()!!.getDisplayObject())}")
    }
}

private fun animationOf(spine: SpineObject): String = spine.state.getCurrent(0)?.animationName ?: "-"

fun main(args: Array<String>) {
    val village = buildVillage(args.toList()) ?: run {
        System.err.println(USAGE)
        exitProcess(2)
    }
    play(village, System.out)
}

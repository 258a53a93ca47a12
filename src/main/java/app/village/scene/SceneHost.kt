/*
 * Builds the stage every scene shares: a home, two splash actors and two chickens with
 * ScriptChicken, plus waypoints loaded from the classpath and a time scale fixed at 1. Stage keeps
 * children in insertion order and finds them by name.
 */
package app.village.scene

import query.NameQuery
import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.spine.SpineObject
import view.BodyActor

/** The village that plays a scene: its stage of named actors, its waypoints and its time scale. */
class SceneHost {
    val stage = Stage()
    val waypoints = Waypoints.load()
    val timeScale = 1f

    init {
        for (name in listOf("home", "splash", "splash_loop")) {
            stage.addChild(BodyActor(name, SpineObject()))
        }
        repeat(2) {
            stage.addChild(BodyActor("chicken", SpineObject()).apply { script = ScriptChicken(this) })
        }
    }
}

class Stage {
    private val children = mutableListOf<Actor2d>()

    fun getChildren(): List<Actor2d> = children

    fun addChild(child: Actor2d) {
        children.add(child)
    }

    fun removeChild(child: Actor2d) {
        children.remove(child)
    }

    fun queryChildren(query: NameQuery): List<Actor2d> = children.filter(query::matches)

    /**
     * Both chickens share a name, so this returns the first one added, while queryChildren returns
     * both.
     */
    fun getChildByNameOrNull(name: String): Actor2d? = queryChildren(NameQuery(name)).firstOrNull()
}

package query

import rs.lib.mp.gl.actor.Actor2d

/** Picks the stage children of one name. */
class NameQuery(private val name: String) {
    fun matches(actor: Actor2d): Boolean = actor.name == name
}

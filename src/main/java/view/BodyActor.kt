package view

import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.spine.SpineObject

/** A stage actor with a place in the village's world, drawn by its body's display object. */
open class BodyActor(name: String, displayObject: SpineObject) : Actor2d(name) {
    var worldX: Float = 0f
    var worldY: Float = 0f
    var worldZ: Float = 0f
    private val body = Body(displayObject)

    fun getBody(): Body? = body

    class Body(private val displayObject: SpineObject) {
        fun getDisplayObject(): SpineObject = displayObject
    }
}

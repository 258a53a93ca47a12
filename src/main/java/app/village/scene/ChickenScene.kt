/*
 * Stages a character carrying a chicken. It starts hidden at waypoint 2's house position with the
 * chicken attached to its right hand. enqueueActions then queues a fixed prefix, appends the
 * waypoint entries from buildActions and passes on to the superclass.
 */
package app.village.scene

import view.BodyActor

class ChickenScene(host: SceneHost, actor: BodyActor) : ActorScene(host, actor) {

    override fun initVisuals() {
        super.initVisuals()
        assignSlot("chicken", "object")
    }

    override fun enqueueActions() {
        // Position at house
        val housePoint = getWaypoints().getPoint(2).getPosition()
        actor.worldX = housePoint.getX()
        // The waypoint's 2D y maps to world z, so the actor stands 2 units past the house point in
        // z.
        actor.worldZ = housePoint.getY() + 2f
        // Alpha 0 keeps the actor hidden at the house until a later action changes it.
        getSpineObject().alpha = 0f
        getSpineObject().update(0f)

        // Carry the chicken on the right hand
        attachObject(
            "object",
            "hand_r",
            0.2f,
            180f, 0f, 0f,
            0f, -20f,
            0.5f,
            "chicken"
        )

        setCarrying(true)

        getActionQueue().add(Triple(4, 12, 0))
        getActionQueue().add(Triple(4, 15, 0))
        getActionQueue().add(Triple(5, 1000, 0))
        getActionQueue().add(Triple(4, 8, 0))
        // buildActions must run before super.enqueueActions so that its entries land after the
        // prefix above.
        buildActions()

        super.enqueueActions()
    }

    override fun buildActions() {
        // Entries with 1 in the middle carry a waypoint index as their third value, and they are
        // queued in this visiting order.
        getActionQueue().add(Triple(4, 1, 9))
        getActionQueue().add(Triple(4, 1, 12))

        getActionQueue().add(Triple(4, 1, 14))
        getActionQueue().add(Triple(4, 1, 15))
        getActionQueue().add(Triple(4, 1, 10))
        getActionQueue().add(Triple(4, 1, 11))
        getActionQueue().add(Triple(4, 1, 13))
        getActionQueue().add(Triple(4, 1, 20))

        getActionQueue().add(Triple(4, 1, 3))
        getActionQueue().add(Triple(4, 1, 2))
        getActionQueue().add(Triple(4, 7, 0))
        getActionQueue().add(Triple(5, 2000, 0))
        getActionQueue().add(Triple(4, 8, 0))
    }
}

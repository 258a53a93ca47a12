package app.village.scene

import geom.Vector2
import kotlin.random.Random
import query.NameQuery
import view.BodyActor

/**
 * index picks the scenario: its action code is 2000 + index and it indexes animations.
 */
class MiniScene(host: SceneHost, actor: BodyActor, private val index: Int) : ActorScene(host, actor) {
    private var variant: Int = 0
    private val animations = arrayOf(
        "mini_scene/forgot_something",
        "mini_scene/it_seemed",
        "mini_scene/look_in_the_sky",
        "mini_scene/pluck_the_mushroom",
        "mini_scene/pluck_a_flower",
        "mini_scene/shake_ones_fist",
        "feed_chicken"
    )

    fun setVariant(variant: Int) {
        this.variant = variant
    }

    override fun resolveWalkAnim(walkAnim: String, carrying: Boolean): String {
        // Scene animations have no walk variant and fall back to rotation.
        if (walkAnim in animations) {
            return "rotation/rotation"
        }
        return super.resolveWalkAnim(walkAnim, carrying)
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        return when (next) {
            // for scene 5 - shake one's fist, 0 transition
            animations[5] -> 0f
            else -> super.getTransitionTime(cur, next)
        }
    }

    override fun enqueueActions() {
        // House position
        val housePoint = getWaypoints().getPoint(2).getPosition()
        actor.worldX = housePoint.getX()
        actor.worldZ = housePoint.getY() + 2f

        getSpineObject().alpha = 0f

        val mapTypes = listOf(9, 0, 1, 3)
        // Scenario 5 (2005) is played at the house without walking. Scenario 6 always uses route
        // 20; the rest pick a route from mapTypes at random, unseeded.
        val actionType = index + 2000

        getActionQueue().add(Triple(5, variant, 0))
        getActionQueue().add(Triple(4, 12, 0))
        getActionQueue().add(Triple(4, 15, 0))

        if (actionType == 2005) {
            getActionQueue().add(Triple(4, actionType, 0))
        } else {
            // Walk the route out, play the scene action, and walk back
            val randomType = mapTypes.random(Random.Default)
            val mapType = if (actionType == 2006) {
                20 // feed_chicken scene
            } else {
                randomType
            }
            val route = findRoute(mapType)

            getActionQueue().add(Triple(4, 8, 0))
            // Walks out over route[1..last] and back over route[last-1..0]. [a, b, c] gives b,
            // c, scene, b, a. A one-point route queues no walking.
            for (i in 1 until route.size) {
                getActionQueue().add(Triple(4, 1, route[i]))
            }

            getActionQueue().add(Triple(4, actionType, 0))

            for (i in route.size - 2 downTo 0) {
                getActionQueue().add(Triple(4, 1, route[i]))
            }

            getActionQueue().add(Triple(4, 7, 0))
        }

        getActionQueue().add(Triple(4, 13, 0))

        super.enqueueActions()
    }

    override fun onUpdate(ms: Long) {
        if (getCurrentAction() < 2000) {
            super.onUpdate(ms)
            return
        }

        when (getCurrentAction()) {
            // Scenario 0: Forgot Something
            // Scenario 1: It Seemed
            // Scenario 2: Look In The Sky
            // Scenario 3: Pluck The Mushroom
            // Scenario 4: Pluck A Flower
            // Scenario 6: Feed Chicken
            2000, 2001, 2002, 2003, 2004 , 2006 -> {
                val dt = ms * 0.001f
                // Eases velocity to zero while the scene animation plays.
                updateVelocity(Vector2(0f), 4f, dt, true)
                if (getCurrentTrack().isComplete) {
                    switchState(4)
                }
            }

            // Scenario 5: Shake One's Fist
            2005 -> {
                if (getCurrentTrack().isComplete) {
                    // Returns to the exact house point and hides again once the fist shake ends.
                    val housePoint = getWaypoints().getPoint(2).getPosition()
                    actor.worldX = housePoint.getX()
                    actor.worldY = 0f
                    actor.worldZ = housePoint.getY()
                    getSpineObject().alpha = 0f
                    switchState(4)
                }
            }
        }
    }

    override fun startAction(i: Int, param: Int) {
        if (i < 2000) {
            super.startAction(i, param)
            return
        }

        val index2 = i - 2000
        when (i) {
            // Scenario 0: Forgot Something
            // Scenario 1: It Seemed
            // Scenario 2: Look In The Sky
            // Scenario 3: Pluck The Mushroom
            // Scenario 4: Pluck A Flower
            2000, 2001, 2002, 2003, 2004 -> {
                playAnimation(animations[index2], false)
                setCurrentAction(i)
            }

            // Scenario 5: Shake One's Fist
            2005 -> {
                val housePoint = getWaypoints().getPoint(2).getPosition()
                actor.worldX = housePoint.getX() - 45f
                actor.worldY = -7f
                actor.worldZ = housePoint.getY() + 2f
                setDirection(2)
                getSpineObject().skeleton.scaleX = if (getDirection() == 1) 1f else -1f

                getSpineObject().alpha = 1f
                // Applies the new position and facing before the animation starts.
                updateView()
                playAnimation(animations[index2], false)
                getHomeSpine()?.setAnimation(0, "shake one's fist", false, false)?.timeScale = getTimeScale()
                setCurrentAction(i)
                setVelocity(Vector2(0f))
            }

            // Scenario 6: Feed Chicken
            2006 -> {
                // Any script on a child named "chicken" must be a ScriptChicken, or the cast throws.
                for (chicken in getContainer().queryChildren(NameQuery("chicken"))) {
                    (chicken.script as ScriptChicken?)?.onFeed()
                }
                playAnimation(animations[index2], false)
                setCurrentAction(i)
            }
        }
    }

    override fun buildActions() {
    }
}

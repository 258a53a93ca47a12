/*
 * Runs one swimming outing for a character. enqueueActions fills the inherited action queue with a
 * randomized script: leave the house or walk, reach waypoint 18, jump in, make one or two
 * out-and-back swims, climb out and head back to waypoint 2. Queued ids of 2000 and above are
 * handled by startAction and onUpdate here, and lower ids go to the superclass. startAction plays
 * the animation and stores per-action state (timeLeft, swimDirection, shoreX, start point), and
 * onUpdate advances that state and calls switchState(4) when the action ends. Optional child
 * actors named splash and splash_loop show the water effects.
 */
package app.village.scene

import geom.Vector2
import kotlin.random.Random
import rs.lib.mp.spine.SpineObject
import seed.SeedProvider
import view.BodyActor

class SwimmingScene(host: SceneHost, obj: BodyActor) : ActorScene(host, obj) {
    /**
     * Seeded from SeedProvider on first use, not at construction. Every random choice in the
     * script and the test-water animation pick draw from it.
     */
    private val random: Lazy<Random> = lazy { Random(SeedProvider.getSeed()) }
    private var pendingOffset: Int = 0
    /**
     * Signed swim distance from the 2003 entry. Only its sign drives movement and selects which
     * shore check applies.
     */
    private var swimDirection: Float = 0f
    private var shoreX: Float = 0f

    /**
     * Float cuts in with no transition time, so a float after a swim or dive switches at once.
     */
    protected override fun getTransitionTime(cur: String, next: String): Float {
        return when (next) {
            "swimming/float" -> 0f
            "swimming/swim" -> 0.5f
            "run/run" -> 0.3f
            else -> super.getTransitionTime(cur, next)
        }
    }

    override fun buildActions() {
    }

    protected override fun initVisuals() {
        super.initVisuals()
        // Hide splash loop initially
        getSplashLoopSpine()?.visible = false
    }

    protected override fun enqueueActions() {
        // House position
        val housePoint = getWaypoints().getPoint(2).getPosition()
        actor.worldX = housePoint.getX()
        actor.worldZ = housePoint.getY() + 2f

        getSpineObject().alpha = 0f

        // If true, the actor runs out of the house (2008) and then runs to waypoint 18 (2006). If
        // false, it reaches waypoint 18 through base action 1 and then tests the water (2007).
        // Either way the 2000 jump starts from waypoint 18.
        val runToWater = getRandom().nextBoolean()
        getActionQueue().add(Triple(5, pendingOffset, 0))

        getActionQueue().add(Triple(4, 12, 0))
        getActionQueue().add(Triple(4, 14, 0))

        if (runToWater) {
            getActionQueue().add(Triple(4, 2008, 0))
            getActionQueue().add(Triple(4, 2006, 18))
        } else {
            getActionQueue().add(Triple(4, 8, 0))
            getActionQueue().add(Triple(4, 1, 18))
            getActionQueue().add(Triple(4, 2007, 0))
        }

        // Jump into water
        getActionQueue().add(Triple(4, 2000, 0))

        // Swim for a bit
        val swimCount = getRandom().nextInt(1, 3)
        // nextInt(1, 3) excludes 3, so swimCount is 1 or 2. Each pass swims +380 and then -380 in
        // x, ending near its start, and the idle lengths run from 1000 to 4999.
        for (i in 0 until swimCount) {
            getActionQueue().add(Triple(5, getRandom().nextInt(3000, 5000), 0))
            getActionQueue().add(Triple(4, 2001, 1))
            getActionQueue().add(Triple(4, 2002, getRandom().nextInt(1000, 5000)))
            getActionQueue().add(Triple(4, 2003, 380)) // swim in direction
            getActionQueue().add(Triple(4, 2004, 0)) // dive

            getActionQueue().add(Triple(5, getRandom().nextInt(3000, 5000), 0))
            getActionQueue().add(Triple(4, 2001, 0))
            getActionQueue().add(Triple(4, 2002, getRandom().nextInt(1000, 5000)))
            getActionQueue().add(Triple(4, 2003, -380))
            getActionQueue().add(Triple(4, 2004, 0))
        }

        // Come out of water
        getActionQueue().add(Triple(5, 500, 0))
        getActionQueue().add(Triple(4, 2001, 0))
        getActionQueue().add(Triple(4, 2005, 0))

        // Heads back to waypoint 2, the house point where the scene placed the actor.
        getActionQueue().add(Triple(4, 1, 2))
        getActionQueue().add(Triple(4, 7, 0))
        getActionQueue().add(Triple(4, 13, 0))

        super.enqueueActions()
        // Reset after queueing, so a pendingOffset value only affects the sequence just built.
        pendingOffset = 0
    }

    protected override fun onUpdate(ms: Long) {
        if (getCurrentAction() < 2000) {
            super.onUpdate(ms)
            return
        }

        // Converts milliseconds to seconds: a 16 ms tick gives dt = 0.016.
        val dt = ms * 0.001f

        when (getCurrentAction()) {
            // Jump in water
            2000 -> {
                updateVelocity(Vector2(0f), 2f, dt, true)
                if (getCurrentTrack().isComplete) {
                    // On completion the actor shifts 105 units in x, and the one-shot splash plays
                    // at that new spot.
                    actor.worldX += 105f
                    switchState(4)
                    getSplashActor()?.worldX = actor.worldX
                    getSplashActor()?.worldZ = actor.worldZ
                    getSplashSpine()?.setAnimation(0, "animation", false, false)
                }
            }
            // Float / test the water
            2001, 2007 -> {
                if (getCurrentTrack().isComplete) switchState(4)
            }
            // Idle in water
            2002 -> {
                // Each tick subtracts at most 50 ms, so a slow 200 ms frame counts as 50 and the
                // idle can outlast its param.
                setTimeLeft(getTimeLeft() - kotlin.math.min(50L, ms))
                if (getTimeLeft() <= 0L) switchState(4)
            }
            // Swim in specific direction
            2003 -> {
                // Moves 50 units per second toward shoreX, so a 380-unit leg takes about 7.6 s.
                // The splash loop trails 35 units behind the direction of travel.
                actor.worldX += kotlin.math.sign(swimDirection) * dt * 50f
                getSplashLoopActor()?.worldX = actor.worldX - kotlin.math.sign(swimDirection) * 35f
                getSplashLoopActor()?.worldZ = actor.worldZ
                // Stops on the first tick at or past shoreX, so it can overshoot by one tick's
                // movement. The outbound leg hides the splash loop, and the return leg fades it to
                // alpha 0.
                if (swimDirection > 0 && actor.worldX >= shoreX) {
                    switchState(4)
                    getSplashLoopSpine()?.visible = false
                } else if (swimDirection < 0 && actor.worldX <= shoreX) {
                    switchState(4)
                    getSplashLoopSpine()?.alpha = 0f
                }
            }
            // Dive
            2004 -> {
                if (getCurrentTrack().isComplete) switchState(4)
            }
            // Come out of water
            2005 -> {
                // Drifts toward smaller x at 33 units per second only while track 0 plays
                // get_out_of_water. The drift ends once another animation is current there.
                val track = getSpineObject().state.getCurrent(0)
                if (track?.animationName == "swimming/get_out_of_water") {
                    actor.worldX -= dt * 33f
                }
                if (getCurrentTrack().isComplete) switchState(4)
            }
            // Run to waypoint
            2006 -> {
                // The current entry's third value is the target waypoint index, 18 as queued
                // above.
                val currentPos = Vector2(actor.worldX, actor.worldZ)
                val targetPoint = getWaypoints().getPoint(getCurrentEntry().third).getPosition()
                // proximity projects the actor onto the start-to-target segment. With start (0,0),
                // target (10,0) and actor (7,3), it gives 70 / 100 = 0.7, so the run continues; 1
                // or more counts as arrived.
                val dist2d = targetPoint.minus(getStartPoint()).dot(currentPos.minus(getStartPoint()))
                val distance = targetPoint.minus(getStartPoint()).dot(targetPoint.minus(getStartPoint()))
                val proximity = dist2d / distance
                val dir = getOffset(getStartPoint(), targetPoint).normalize()
                val stopAt = 1f
                // A target closer than 0.000001 to the start ends the run at once, because
                // distance is then near zero and proximity has no meaning.
                if (proximity >= stopAt || targetPoint.minus(getStartPoint()).length() < 0.000001f) {
                    setSpeedFactor(50f)
                    switchState(4)
                } else {
                    setSpeedFactor(stopAt)
                    val diff2d = targetPoint.minus(currentPos).normalize()
                    // reverse is true unless the path's unit direction has a y below -0.1.
                    val reverse = dir.getY() > -0.1f
                    updateVelocity(diff2d.times(5f), 2f, dt, reverse)
                }
            }
            // Run out of home
            2008 -> {
                // After one second of the home_out_run track, the actor moves from z 457 to 455.
                if (getCurrentTrack().trackTime > 1f) actor.worldZ = 455f
                val len = getCurrentTrack().trackTime + getCurrentTrack().trackRemainingTime
                // Hands over 0.6 s before the track ends. For example, a 2 s animation ends the
                // action once trackTime passes 1.4 s.
                if (getCurrentTrack().isComplete || getCurrentTrack().trackTime > len - 0.6f) {
                    switchState(4)
                }
            }
        }
    }

    protected override fun startAction(i: Int, param: Int) {
        if (i < 2000) {
            super.startAction(i, param)
            return
        }

        when (i) {
            // Jump in water
            2000 -> {
                // The run branch leaves run/run playing from 2006, so it gets jump_after_run. The
                // walk branch ends on a testing_water animation and gets jump_water.
                if (getAnimationName() == "run/run") {
                    playAnimation("swimming/jump_after_run", false)
                } else {
                    playAnimation("swimming/jump_water", false)
                }
                setCurrentAction(i)
            }
            // Float
            2001 -> {
                // A param of 1 gives direction 2 and scaleX -1; any other value gives direction 1
                // and scaleX 1. The outbound float uses 1 and the return float uses 0.
                setDirection(if (param != 1) 1 else 2)
                getSpineObject().skeleton.scaleX = if (getDirection() == 1) 1f else -1f
                playAnimation("swimming/float", false)
                setCurrentAction(i)
            }
            // Idle in water
            2002 -> {
                setTimeLeft(param.toLong())
                playAnimation("swimming/idle", true)
                setCurrentAction(i)
            }
            // Swim in direction
            2003 -> {
                swimDirection = param.toFloat()
                // The param value is a signed distance, so shoreX is the x where this swim stops.
                shoreX = actor.worldX + swimDirection
                playAnimation("swimming/swim", true)
                setCurrentAction(i)
                getSplashLoopSpine()?.setAnimation(0, "animation", true, false)
                getSplashLoopSpine()?.alpha = 0.5f
                getSplashLoopSpine()?.visible = true
            }
            // Dive
            2004 -> {
                playAnimation("swimming/dive", false)
                setCurrentAction(i)
            }
            // Come out of water
            2005 -> {
                setVelocity(Vector2(0f))
                playAnimation("swimming/get_out_of_water", false)
                startAnimation("swimming/shake_after_water", false, true)
                setCurrentAction(i)
            }
            // Run to waypoint
            2006 -> {
                // Fixes the segment that the 2006 update projects the actor onto.
                setStartPoint(Vector2(actor.worldX, actor.worldZ))
                startAnimation("run/run", true, false)
                setCurrentAction(i)
            }
            // Test the water
            2007 -> {
                if (getRandom().nextBoolean()) {
                    playAnimation("swimming/testing_water", false)
                } else {
                    playAnimation("swimming/testing_water2", false)
                }
                setCurrentAction(i)
            }
            // Run out of home
            2008 -> {
                setDirection(2)
                getSpineObject().skeleton.scaleX = if (getDirection() == 1) 1f else -1f
                val housePoint = getWaypoints().getPoint(2).getPosition()
                actor.worldX = housePoint.getX()
                actor.worldY = 0f
                actor.worldZ = 457f
                getSpineObject().alpha = 1f
                playAnimation("home_out/home_out_run", false)
                getHomeSpine()?.setAnimation(0, "open_home_out_run", false, false)?.timeScale = getTimeScale()
                setCurrentAction(i)
            }
        }
    }

    /**
     * Reading the value creates the lazy Random on first call.
     */
    private fun getRandom(): Random = random.value

    private fun getSplashSpine(): SpineObject? {
        return getSplashActor()?.getBody()?.getDisplayObject()
    }

    /**
     * Returns null when no child is named splash or the child is not a BodyActor. Callers use ?.
     * so the effect is then skipped.
     */
    private fun getSplashActor(): BodyActor? {
        return getContainer().getChildByNameOrNull("splash") as? BodyActor
    }

    private fun getSplashLoopSpine(): SpineObject? {
        return getSplashLoopActor()?.getBody()?.getDisplayObject()
    }

    private fun getSplashLoopActor(): BodyActor? {
        return getContainer().getChildByNameOrNull("splash_loop") as? BodyActor
    }
}

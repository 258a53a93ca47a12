package app.village.scene

import geom.Vector2
import kotlin.math.min
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.TrackEntry
import view.BodyActor

/**
 * A scene of one actor: a queue of Triple(type, code, param) played one entry at a time. Type 5
 * pauses `code` ms; type 4 starts the action `code` with `param`, which runs until switchState(4).
 */
abstract class ActorScene(private val host: SceneHost, protected val actor: BodyActor) {
    private val actionQueue = ArrayDeque<Triple<Int, Int, Int>>()
    private var currentEntry = Triple(0, 0, 0)
    private var currentAction = 0
    private var state = 0
    private var timeLeft = 0L
    private var velocity = Vector2(0f)
    private var speedFactor = 50f
    private var direction = 1
    private var startPoint = Vector2(0f)
    private var carrying = false

    /** Starts the scene: its visuals, then its queue. */
    fun start() {
        initVisuals()
        enqueueActions()
    }

    /** Plays one frame of `ms` milliseconds; false once the scene has ended. */
    fun update(ms: Long): Boolean {
        val dt = ms * 0.001f
        getSpineObject().update(dt)
        if (state == STATE_DONE) {
            if (actionQueue.isEmpty()) buildActions()
            currentEntry = actionQueue.removeFirstOrNull() ?: return false
            if (currentEntry.first == 5) {
                timeLeft = currentEntry.second.toLong()
                switchState(STATE_PAUSED)
            } else {
                switchState(STATE_RUNNING)
                startAction(currentEntry.second, currentEntry.third)
            }
        }
        when (state) {
            STATE_PAUSED -> {
                timeLeft -= ms
                if (timeLeft <= 0L) switchState(STATE_DONE)
            }
            STATE_RUNNING -> onUpdate(ms)
        }
        actor.worldX += velocity.getX() * dt
        actor.worldZ += velocity.getY() * dt
        updateView()
        return true
    }

    fun getCurrentEntry(): Triple<Int, Int, Int> = currentEntry

    protected open fun initVisuals() {
    }

    /** Starts the queue that the scene has filled. */
    protected open fun enqueueActions() {
        switchState(STATE_DONE)
    }

    /** Asked for the next round whenever the queue runs empty; adding nothing ends the scene. */
    protected abstract fun buildActions()

    protected open fun startAction(i: Int, param: Int) {
        setCurrentAction(i)
        when (i) {
            // Walk to waypoint param
            1 -> {
                val walkLoop = getWalkLoop()
                val walkAnim = resolveWalkAnim(getAnimationName(), carrying)
                playAnimation(walkAnim, walkAnim == walkLoop)
                if (walkAnim != walkLoop) startAnimation(walkLoop, true, true)
            }
            // Go into the house
            7 -> {
                playAnimation("home_in/home_in", false)
                getHomeSpine()?.setAnimation(0, "open_home_in", false, false)?.timeScale = getTimeScale()
            }
            // Come out of the house walking
            8 -> {
                setDirection(2)
                val housePoint = getWaypoints().getPoint(2).getPosition()
                actor.worldX = housePoint.getX()
                actor.worldY = 0f
                actor.worldZ = housePoint.getY() + 2f
                getSpineObject().alpha = 1f
                playAnimation("home_out/home_out", false)
                getHomeSpine()?.setAnimation(0, "open_home_out", false, false)?.timeScale = getTimeScale()
            }
            12 -> {
                getContainer().addChild(actor)
                switchState(STATE_DONE)
            }
            13 -> {
                getContainer().removeChild(actor)
                switchState(STATE_DONE)
            }
            14, 15 -> {
                getSpineObject().skeleton.skin = if (i == 14) "swimsuit" else "everyday"
                switchState(STATE_DONE)
            }
        }
    }

    protected open fun onUpdate(ms: Long) {
        when (getCurrentAction()) {
            1 -> {
                val target = getWaypoints().getPoint(currentEntry.third).getPosition()
                val offset = getOffset(Vector2(actor.worldX, actor.worldZ), target)
                if (offset.length() <= speedFactor * ms * 0.001f) {
                    actor.worldX = target.getX()
                    actor.worldZ = target.getY()
                    setVelocity(Vector2(0f))
                    switchState(STATE_DONE)
                } else {
                    setVelocity(offset.normalize().times(speedFactor))
                    turnTo(velocity)
                }
            }
            7 -> {
                if (getCurrentTrack().isComplete) {
                    getSpineObject().alpha = 0f
                    switchState(STATE_DONE)
                }
            }
            8 -> {
                // Steps down from the doorstep after 1 s.
                if (getCurrentTrack().trackTime > 1f) actor.worldZ = getWaypoints().getPoint(2).getPosition().getY()
                if (getCurrentTrack().isComplete) switchState(STATE_DONE)
            }
        }
    }

    /** The animation a walk starts with: the base starts with its walk loop. */
    protected open fun resolveWalkAnim(walkAnim: String, carrying: Boolean): String = getWalkLoop()

    private fun getWalkLoop(): String = if (carrying) "walk/walk_carry" else "walk/walk"

    /** The mix time from one animation to the next. */
    protected open fun getTransitionTime(cur: String, next: String): Float = 0.2f

    protected fun switchState(s: Int) {
        state = s
    }

    protected fun getActionQueue(): ArrayDeque<Triple<Int, Int, Int>> = actionQueue

    protected fun getCurrentAction(): Int = currentAction

    protected fun setCurrentAction(i: Int) {
        currentAction = i
    }

    protected fun getTimeLeft(): Long = timeLeft

    protected fun setTimeLeft(ms: Long) {
        timeLeft = ms
    }

    protected fun getWaypoints(): Waypoints = host.waypoints

    protected fun getContainer(): Stage = host.stage

    protected fun getTimeScale(): Float = host.timeScale

    /** The waypoint ids from the house point 2 to `to`, both ends included. */
    protected fun findRoute(to: Int): List<Int> = getWaypoints().findRoute(2, to)

    protected fun getSpineObject(): SpineObject = actor.getBody()!!.getDisplayObject()

    protected fun getHomeSpine(): SpineObject? =
        (getContainer().getChildByNameOrNull("home") as? BodyActor)?.getBody()?.getDisplayObject()

    protected fun getCurrentTrack(): TrackEntry = getSpineObject().state.getCurrent(0)!!

    protected fun getAnimationName(): String = getSpineObject().state.getCurrent(0)?.animationName ?: ""

    protected fun playAnimation(name: String, loop: Boolean) {
        startAnimation(name, loop, false)
    }

    protected fun startAnimation(name: String, loop: Boolean, queued: Boolean) {
        val mix = getTransitionTime(getAnimationName(), name)
        val entry = getSpineObject().setAnimation(0, name, loop, queued)
        entry.mixDuration = mix
        entry.timeScale = getTimeScale()
    }

    protected fun getDirection(): Int = direction

    protected fun setDirection(d: Int) {
        direction = d
    }

    protected fun setVelocity(v: Vector2) {
        velocity = v
    }

    /** Eases the velocity toward `target` at `rate` per second; with `face`, turns the way it moves. */
    protected fun updateVelocity(target: Vector2, rate: Float, dt: Float, face: Boolean) {
        velocity = velocity.plus(target.minus(velocity).times(min(1f, rate * dt)))
        if (face) turnTo(velocity)
    }

    /** The art faces left: direction 1 faces left, 2 faces right. */
    private fun turnTo(v: Vector2) {
        if (v.getX() != 0f) setDirection(if (v.getX() < 0f) 1 else 2)
    }

    protected fun setSpeedFactor(f: Float) {
        speedFactor = f
    }

    protected fun getStartPoint(): Vector2 = startPoint

    protected fun setStartPoint(p: Vector2) {
        startPoint = p
    }

    protected fun getOffset(a: Vector2, b: Vector2): Vector2 = b.minus(a)

    /** Writes the actor's world position and facing to its display object. */
    protected fun updateView() {
        val spine = getSpineObject()
        spine.x = actor.worldX
        spine.y = actor.worldZ + actor.worldY
        spine.skeleton.scaleX = if (direction == 1) 1f else -1f
    }

    protected fun assignSlot(attachment: String, slot: String) {
        getSpineObject().skeleton.slotAttachments[slot] = attachment
    }

    /** The slot shows the attachment, held on the bone; the stand-in renderer takes no transform. */
    protected fun attachObject(
        slot: String,
        bone: String,
        scale: Float,
        rotation: Float,
        shearX: Float,
        shearY: Float,
        x: Float,
        y: Float,
        pivot: Float,
        attachment: String
    ) {
        assignSlot(attachment, slot)
        getSpineObject().skeleton.slotBones[slot] = bone
    }

    protected fun setCarrying(carrying: Boolean) {
        this.carrying = carrying
    }

    private companion object {
        const val STATE_RUNNING = 1
        const val STATE_DONE = 4
        const val STATE_PAUSED = 5
    }
}

// Stand-in for the engine library's skeletal-animation renderer (not served, not rebuilt). It
// draws nothing and the art is missing: every animation lasts ANIMATION_LENGTH seconds, and its
// tracks keep real time so that the steps that wait for them end.
package rs.lib.mp.spine

const val ANIMATION_LENGTH = 2f

class SpineObject {
    var alpha = 1f
    var visible = true
    var x = 0f
    var y = 0f
    val skeleton = Skeleton()
    val state = AnimationState()

    fun update(seconds: Float) = state.update(seconds)

    fun setAnimation(track: Int, name: String, loop: Boolean, queued: Boolean): TrackEntry =
        state.setAnimation(track, name, loop, queued)
}

class Skeleton {
    var scaleX = 1f
    var skin = "default"

    /** What each slot shows, and the bone a slot is held on. */
    val slotAttachments = LinkedHashMap<String, String>()
    val slotBones = LinkedHashMap<String, String>()
}

class TrackEntry(val animationName: String, val loop: Boolean) {
    var timeScale = 1f
    var mixDuration = 0f
    var trackTime = 0f
    val trackRemainingTime get() = ANIMATION_LENGTH - trackTime
    val isComplete get() = trackTime >= ANIMATION_LENGTH
}

class AnimationState {
    private val current = HashMap<Int, TrackEntry>()
    private val queued = HashMap<Int, ArrayDeque<TrackEntry>>()

    fun getCurrent(track: Int): TrackEntry? = current[track]

    /** Plays at once and drops what was queued, or, queued, follows the entries before it. */
    fun setAnimation(track: Int, name: String, loop: Boolean, queued: Boolean): TrackEntry {
        val entry = TrackEntry(name, loop)
        val waiting = this.queued.getOrPut(track) { ArrayDeque() }
        if (queued && current[track] != null) {
            waiting.add(entry)
        } else {
            waiting.clear()
            current[track] = entry
        }
        return entry
    }

    fun update(seconds: Float) {
        for ((track, entry) in current) {
            entry.trackTime += seconds * entry.timeScale
            if (entry.isComplete) queued[track]?.removeFirstOrNull()?.let { current[track] = it }
        }
    }
}

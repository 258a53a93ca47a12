package app.village.scene

import view.BodyActor

/** The script of a stage chicken. */
class ScriptChicken(private val chicken: BodyActor) {

    /** The chicken starts eating. */
    fun onFeed() {
        chicken.getBody()?.getDisplayObject()?.setAnimation(0, "eat", true, false)
    }
}

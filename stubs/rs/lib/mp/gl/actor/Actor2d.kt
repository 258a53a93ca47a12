// Stand-in for the engine library's stage actor (not served, not rebuilt): a name and a script.
package rs.lib.mp.gl.actor

open class Actor2d(val name: String) {
    /** The actor's script, of any kind; the engine never looks into it. */
    var script: Any? = null
}

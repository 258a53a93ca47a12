package app.village.scene

import geom.Vector2

/** The village's waypoints: points of the ground (x, z) and the links between them. */
class Waypoints(private val points: Map<Int, Waypoint>) {

    fun getPoint(i: Int): Waypoint = points.getValue(i)

    /** The ids from `from` to `to` over the fewest links, both ends included. */
    fun findRoute(from: Int, to: Int): List<Int> {
        val cameFrom = hashMapOf(from to from)
        val open = ArrayDeque(listOf(from))
        while (to !in cameFrom) {
            val point = open.removeFirst()
            for (next in getPoint(point).links) {
                if (next !in cameFrom) {
                    cameFrom[next] = point
                    open.add(next)
                }
            }
        }
        val route = mutableListOf(to)
        while (route.last() != from) route.add(cameFrom.getValue(route.last()))
        return route.reversed()
    }

    class Waypoint(private val position: Vector2, val links: List<Int>) {
        fun getPosition(): Vector2 = position
    }

    companion object {
        /** Reads waypoints.txt: a line a point, "id x z linked-ids...", and # comments. */
        fun load(): Waypoints {
            val text = Waypoints::class.java.getResource("/waypoints.txt")!!.readText()
            val points = text.lines().filter { it.isNotBlank() && !it.startsWith("#") }.associate { line ->
                val fields = line.trim().split(Regex("\\s+"))
                fields[0].toInt() to Waypoint(Vector2(fields[1].toFloat(), fields[2].toFloat()), fields.drop(3).map(String::toInt))
            }
            return Waypoints(points)
        }
    }
}

package editor

/** Picks the overload of a declared function that the written argument names select. */
object SignatureMatcher {
    /**
     * The candidate that takes every name in [used] and needs no name outside it; among several,
     * the one with the fewest parameters, the first on a tie. Null when none fits that strictly.
     */
    fun resolve(candidates: List<FunctionInfo>, used: Set<String>): FunctionInfo? =
        candidates
            .filter { fn -> fn.paramNames.containsAll(used) && fn.params.all { it.default != null || it.name in used } }
            .minByOrNull { it.params.size }
}

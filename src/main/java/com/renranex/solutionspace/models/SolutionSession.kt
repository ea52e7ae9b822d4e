package com.renranex.solutionspace.models

/**
 * A session of five sections; c1 to c5 name the sections' audio files in the assets.
 */
data class SolutionSession(
    val id: Int,
    val title: String,
    val c1: String,
    val c2: String,
    val c3: String,
    val c4: String,
    val c5: String
)

package com.veltanix.manager.features.essential_actions

/** A contiguous span of words: start offset and word count. */
data class WordChunk(
    val offset: Int,
    val words: Int,
)

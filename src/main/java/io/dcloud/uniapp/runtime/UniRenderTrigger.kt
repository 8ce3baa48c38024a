package io.dcloud.uniapp.runtime

/**
 * Something that renders on a frame: flush runs on the next frame while testIsFlush is true.
 */
interface UniRenderTrigger {
    fun testIsFlush(): Boolean

    fun flush()
}

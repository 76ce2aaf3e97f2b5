/*
 * Wraps NativeUIProjection.coverBeforeScroll as a storable function value that forwards each
 * window drag to it unchanged.
 */
package io.github.miretia.engine

internal class NativeUIProjectionCoverBeforeScroll(
    private val receiver: NativeUIProjection,
) : (NativeUIWindowInteraction.Drag) -> Unit {
    override fun invoke(
        drag: NativeUIWindowInteraction.Drag,
    ) = receiver.coverBeforeScroll(drag)
}

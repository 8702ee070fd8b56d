package com.ixbevan.borough

/** Bound reference to MainActivity.share. */
internal class ShareProfileAction(private val receiver: MainActivity) : () -> Unit {
    /**
     * Calls share on the stored activity each time it is invoked.
     */
    override fun invoke() = receiver.share()
}

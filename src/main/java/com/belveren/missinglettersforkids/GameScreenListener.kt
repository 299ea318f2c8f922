package com.belveren.missinglettersforkids

/**
 * The game screen as ExitDialog and AdManager see it: the exit answer and the interstitial's
 * shown and closed events.
 */
interface GameScreenListener {
    fun exitActivity()
    fun restoreFullscreen()
    fun onAdShown()
    fun onAdClosed()
}

package com.belveren.missinglettersforkids

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * A letter box or key: holds its letter ("0" while empty) and whether it is a blank the player
 * fills.
 */
class MyCSTImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    /**
     * "0" marks an empty box; the tests expect it on every blank before anything is typed.
     */
    private var sChar = "0"
    /**
     * False by default; true marks a box the player must fill.
     */
    private var bBlank = false

    fun getSChar(): String = sChar

    fun setSChar(s: String) {
        sChar = s
    }

    fun getBBlank(): Boolean = bBlank

    fun setBBlank(b: Boolean) {
        bBlank = b
    }
}

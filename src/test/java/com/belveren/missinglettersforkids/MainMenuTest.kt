package com.belveren.missinglettersforkids

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainMenuTest {

    @Test
    fun startsFromTheManifestAndShowsTheMenu() {
        val menu = Robolectric.buildActivity(MainMenu::class.java).setup().get()
        assertTrue(RuntimeEnvironment.getApplication() is MainTTSApplication)
        for (id in listOf(R.id.iv_start, R.id.iv_moreapps, R.id.iv_shareme, R.id.iv_rateus,
                R.id.iv_noads, R.id.iv_exit, R.id.iv_sound)) {
            assertEquals(View.VISIBLE, menu.findViewById<View>(id).visibility)
        }
    }
}

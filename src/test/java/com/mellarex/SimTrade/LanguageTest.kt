/*
 * Switches the language twice through the menu. Each time it checks that the button text and the
 * layout direction change together after the activity is recreated.
 */
package com.mellarex.SimTrade

import android.view.View
import com.mellarex.SimTrade.AppDriver.click
import com.mellarex.SimTrade.AppDriver.texts
import com.mellarex.SimTrade.AppDriver.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanguageTest {

    /**
     * Finds the menu labels in whichever language is showing. Only the final tap passes recreates,
     * because only that tap recreates the activity.
     */
    private fun choose(language: String) {
        click(texts().first { it == "More" || it == "بیشتر" })
        click(texts().first { it == "Language" || it == "زبان" })
        click(language, recreates = true)
    }

    @Test
    fun choosingALanguageRecreatesTheScreenInIt() {
        AppDriver.launch()
        // Persian is the default, right to left.
        waitFor { "خرید" in texts() }
        // The first Compose window is the activity's, so its layout direction reflects the current
        // language.
        assertEquals(View.LAYOUT_DIRECTION_RTL, AppDriver.screens().first().view.layoutDirection)
        choose("English")
        waitFor { "BUY" in texts() && "خرید" !in texts() }
        assertEquals(View.LAYOUT_DIRECTION_LTR, AppDriver.screens().first().view.layoutDirection)
        choose("فارسی")
        waitFor { "خرید" in texts() && "BUY" !in texts() }
        assertEquals(View.LAYOUT_DIRECTION_RTL, AppDriver.screens().first().view.layoutDirection)
    }
}

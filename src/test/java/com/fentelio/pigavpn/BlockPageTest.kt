package com.fentelio.pigavpn

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BlockPageTest {
    companion object {
        fun texts(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }

        fun button(a: Activity, text: String): Button =
            views(a.window.decorView).filterIsInstance<Button>().first { it.text == text }

        private fun views(v: View): List<View> =
            listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    }

    private fun open(kind: String?, vararg extras: Pair<String, String>): List<String> {
        val intent = Intent(RuntimeEnvironment.getApplication(), BlockActivity::class.java)
            .putExtra("package", "com.x").putExtra("kind", kind).putExtra("used", 45).putExtra("limit", 45)
        for ((k, v) in extras) intent.putExtra(k, v)
        val page = Robolectric.buildActivity(BlockActivity::class.java, intent).setup().get()
        return texts(page.window.decorView)
    }

    @Test
    fun kinds() {
        val ask = "Ask my parent for more time"
        val hint = "Need this app? Ask your parent."
        val generic = "Let's take a break from com.x"
        val cases = listOf(
            open("focus", "until" to "17:05") to listOf("Focus time",
                "com.x is paused until 17:05 so you can focus. You can do it!"),
            open("bedtime", "until" to "07:00") to listOf("Time to rest",
                "Schedule until 07:00. Calls, messages and the apps your parent allowed still work.", hint),
            open("schedule", "name" to "School", "until" to "15:00") to listOf(generic, "Schedule: School · until 15:00", ask),
            open("limit") to listOf(generic, "Today's time is used up: 45 of 45 minutes. See you tomorrow!", ask),
            open("protect") to listOf("These settings are protected",
                "Your parent protects NovaShield on this phone. Ask them if something needs to change here.", hint),
            open(null) to listOf(generic, "Your parent set this up to help you use your time well.", ask),
        )
        for ((shown, expected) in cases) {
            assertTrue("$shown has $expected", shown.containsAll(expected))
            assertEquals(shown.toString(), expected.size > 2, shown.contains(ask) || shown.contains(hint))
        }
    }

    @Test
    fun thoughtsAndLeaving() {
        val app = RuntimeEnvironment.getApplication()
        AppGuard.set(app, null, mapOf("thoughts" to "Go outside\n \nCall a friend"))
        val intent = Intent(app, BlockActivity::class.java).putExtra("package", "com.x")
        val controller = Robolectric.buildActivity(BlockActivity::class.java, intent).setup()
        val shown = texts(controller.get().window.decorView)
        assertTrue(shown.toString(), "“Go outside”" in shown || "“Call a friend”" in shown)
        button(controller.get(), "OK, got it").performClick()
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertTrue(controller.get().isFinishing)
        val back = Robolectric.buildActivity(BlockActivity::class.java, intent).setup().get()
        back.onBackPressed()
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertTrue(back.isFinishing)
    }
}

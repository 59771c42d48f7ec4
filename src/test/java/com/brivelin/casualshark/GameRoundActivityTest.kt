package com.brivelin.casualshark

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration
import java.util.Random

@RunWith(RobolectricTestRunner::class)
class GameRoundActivityTest {

    private lateinit var activity: GameRoundActivity

    @Before
    fun open() {
        // The activity sets its buttons' layout params on every layout pass, so layout never
        // settles: frames run only as the clock moves on.
        ShadowChoreographer.setPaused(true)
        activity = Robolectric.buildActivity(GameRoundActivity::class.java).setup().get()
        advance(100)
    }

    @Test
    fun launchFillsTheFiveReels() {
        val reels = listOf(R.id.li1, R.id.li2, R.id.li3, R.id.li4, R.id.li5)
        assertEquals(listOf(30, 40, 50, 60, 70), reels.map { activity.findViewById<LinearLayout>(it).childCount })
        assertEquals(listOf("12000", "500", "0"), shown())
        assertEquals(5894, activity.window.decorView.systemUiVisibility)
        assertEquals(false, activity.supportActionBar!!.isShowing)
    }

    private fun advance(ms: Long) {
        repeat((ms / 16).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
    }

    private fun shown() = listOf(R.id.balanceT, R.id.betT, R.id.winT).map { activity.findViewById<TextView>(it).text.toString() }
}

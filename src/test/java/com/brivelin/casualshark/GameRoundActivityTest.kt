/*
 * Drives GameRoundActivity under Robolectric and checks its balance, bet and win fields after each
 * spin. A paused choreographer and a main-looper clock moved in 16 ms steps decide when reel
 * animations and queued rounds run. Before a spin, deal swaps the activity's private Random for
 * one that replays a fixed 15-symbol grid, so every outcome is known in advance. play puts
 * together the bet text, the grid, a tap on spin and one full round.
 */
package com.brivelin.casualshark

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Random

@RunWith(RobolectricTestRunner::class)
class GameRoundActivityTest {

    private lateinit var activity: GameRoundActivity
    private val ROUND = 3200L // a spin ends when column 5 stops, after 3100 ms

    @Before
    fun open() {
        // The activity sets its buttons' layout params on every layout pass, so layout never
        // settles: frames run only as the clock moves on.
        ShadowChoreographer.setPaused(true)
        // setup() runs the activity through create, start, resume and becoming visible, so the
        // reels are laid out before any test starts.
        activity = Robolectric.buildActivity(GameRoundActivity::class.java).setup().get()
        // 100 / 16 truncates to 6 frames, so this moves the clock 96 ms.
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

    @Test
    fun spinChargesTheBetAndShowsTheRoundWhenTheReelsStop() {
        val li1 = activity.findViewById<LinearLayout>(R.id.li1)
        // The only change is the 500 charge: 12000 - 500 = 11500.
        play(noWin)
        assertEquals(listOf("11500", "500", "0"), shown())
        // Raised: column 1 shows its last cells, and grid position 0 (shark1) is cell 29.
        assertEquals(-27f * (li1.height / 3), li1.getChildAt(0).translationY)
        assertEquals(symbol(R.drawable.shark1), li1.getChildAt(29).background.constantState)
        deal(*noWin)
        tap(R.id.spin)
        // This stops halfway through the 3200 ms round, so the second tap lands while the reels
        // are moving.
        advance(1600)
        tap(R.id.spin) // does nothing while the reels move
        advance(1600)
        // Only one more 500 was charged, so the second tap started no round.
        assertEquals(listOf("11000", "500", "0"), shown())
        assertEquals(0f, li1.getChildAt(0).translationY)
        assertEquals(symbol(R.drawable.shark1), li1.getChildAt(0).background.constantState)
    }

    @Test
    fun runsOfEqualNeighboursPayByLengthAndTheBalanceRisesByTheWinShown() {
        // Each run pays the win shown minus the 500 bet: 11500 + 4000 = 15500, then 15500 - 500 +
        // 6000 = 21000, then 21000 - 500 + 8000 = 28500.
        play(three)
        assertEquals(listOf("15500", "500", "4000"), shown())
        play(four)
        assertEquals(listOf("21000", "500", "6000"), shown())
        play(five)
        assertEquals(listOf("28500", "500", "8000"), shown())
        play(twoPairs)
        assertEquals(listOf("28000", "500", "0"), shown())
        play(twoLines)
        assertEquals(listOf("35500", "500", "8000"), shown())
    }

    @Test
    fun theBetFieldSetsTheBetThatIsChargedAndPlayed() {
        // With an empty field the bet is 0, so nothing is charged and even a winning grid pays 0.
        play(three, "")
        assertEquals(listOf("12000", "0", "0"), shown())
        play(three, "500") // its run of three lies on the 13th line
        assertEquals(listOf("15500", "500", "4000"), shown())
        play(noWin, "-5")
        assertEquals(listOf("15500", "0", "0"), shown())
        // The bet shown is capped at 5000, and that capped amount is charged: 15500 - 5000 =
        // 10500.
        play(noWin, "50000")
        assertEquals(listOf("10500", "5000", "0"), shown())
    }

    @Test
    fun aRoundThatLeavesTheBalanceUnder500TopsItUpTo10000() {
        // 12000 - 12000 leaves 0, which is under 500, so the balance is reset to 10000.
        play(noWin, "12000")
        assertEquals("Take coins 10000", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("10000", "12000", "0"), shown())
    }

    @Test
    fun aLongPressOnSpinPlaysRoundsUntilTheNextLongPress() {
        deal(*noWin)
        // The long-click listener reports the event as not consumed, but it still starts the first
        // round.
        assertEquals(false, activity.findViewById<View>(R.id.spin).performLongClick())
        advance(ROUND)
        assertEquals("11500", shown()[0])
        tap(R.id.spin) // does nothing while the next round runs
        advance(ROUND)
        assertEquals("11000", shown()[0])
        activity.findViewById<View>(R.id.spin).performLongClick()
        // One more round is still charged after the long press, and then none follow.
        advance(ROUND)
        assertEquals("10500", shown()[0])
        advance(ROUND)
        assertEquals("10500", shown()[0])
        tap(R.id.spin)
        advance(1000)
        // The long press turns auto play back on without cutting short the round the tap started,
        // so rounds continue after it ends.
        activity.findViewById<View>(R.id.spin).performLongClick() // the round that runs goes on
        advance(ROUND - 1000)
        assertEquals("10000", shown()[0])
        advance(ROUND)
        assertEquals("9500", shown()[0])
    }

    @Test
    fun autoTogglesAutoPlayAndBackClosesTheScreen() {
        deal(*noWin)
        tap(R.id.autoP)
        tap(R.id.spin)
        // Two rounds at 500 each: 12000 - 1000 = 11000.
        advance(2 * ROUND)
        assertEquals("11000", shown()[0])
        tap(R.id.autoP)
        advance(2 * ROUND)
        assertEquals("10500", shown()[0])
        tap(R.id.back)
        assertTrue(activity.isFinishing)
    }

    // Symbols by grid position (column * 3 + row), as indices into pick.
    private val noWin = intArrayOf(5, 2, 7, 1, 1, 6, 2, 2, 4, 6, 3, 0, 7, 6, 5)
    /**
     * Differs from noWin only at position 12.
     */
    private val three = intArrayOf(5, 2, 7, 1, 1, 6, 2, 2, 4, 6, 3, 0, 6, 6, 5)
    /**
     * Positions 0, 5, 6 and 11 all hold index 0.
     */
    private val four = intArrayOf(0, 2, 7, 1, 1, 0, 0, 2, 4, 6, 3, 0, 7, 6, 5)
    /**
     * Positions 0, 5, 6, 11 and 12 all hold index 7.
     */
    private val five = intArrayOf(7, 2, 7, 1, 1, 7, 7, 2, 4, 6, 3, 7, 7, 6, 5)
    /**
     * Differs from noWin only at positions 0 and 1, and pays nothing.
     */
    private val twoPairs = intArrayOf(1, 7, 7, 1, 1, 6, 2, 2, 4, 6, 3, 0, 7, 6, 5)
    /**
     * Differs from noWin only at position 4, and pays 8000.
     */
    private val twoLines = intArrayOf(5, 2, 7, 1, 2, 6, 2, 2, 4, 6, 3, 0, 7, 6, 5)

    // The nextInt(100) values that pick aa, fish, j, kk, qq, shark1, shark2 and ten.
    private val pick = intArrayOf(0, 40, 47, 49, 55, 65, 72, 77)

    /** Hands the activity's Random a sequence that deals the grid again and again. */
    private fun deal(vararg grid: Int) {
        var next = 0
        // The field is replaced after setup(), so the reels filled at launch came from the real
        // Random.
        val rnd = GameRoundActivity::class.java.getDeclaredField("rnd").apply { isAccessible = true }
        rnd.set(activity, object : Random() {
            // The bound is ignored, and every call uses up one grid entry; the modulo wraps the
            // index so the grid repeats for as many draws as a spin makes.
            override fun nextInt(bound: Int) = pick[grid[next++ % grid.size]]
        })
    }

    private fun play(grid: IntArray, bet: String? = null) {
        if (bet != null) activity.findViewById<EditText>(R.id.betT).setText(bet)
        deal(*grid)
        tap(R.id.spin)
        advance(ROUND)
    }

    private fun tap(id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * Two getDrawable calls return different objects, so symbols are compared through their shared
     * constant state.
     */
    private fun symbol(id: Int) = activity.getDrawable(id)!!.constantState

    private fun advance(ms: Long) {
        // Whole 16 ms steps only: ROUND gives exactly 200 frames, while any remainder under 16 ms
        // is dropped.
        repeat((ms / 16).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
    }

    /**
     * Fixed order is balance, bet, win, matching the expected lists in the tests.
     */
    private fun shown() = listOf(R.id.balanceT, R.id.betT, R.id.winT).map { activity.findViewById<TextView>(it).text.toString() }
}

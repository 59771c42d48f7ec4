/*
 * Runs one five-reel slot machine screen: each reel is a tall column of random symbol images that
 * slides up or down so that three cells show at a time. After the first layout pass the columns
 * are filled, the buttons are enabled, and the fifteen visible cells at both ends of the reels are
 * recorded. Each spin takes the bet from the balance and writes fresh symbols into the cells at
 * the end the reels will move to. It then animates the reels there and, when the last reel stops,
 * scores fifteen lines, pays out, and either waits for input or spins again in auto mode.
 */
package com.brivelin.casualshark

import android.animation.Animator
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.Random

class GameRoundActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var menu: ImageButton
    private lateinit var spin: ImageButton
    private lateinit var rel: RelativeLayout
    private lateinit var info: ImageButton
    private lateinit var autoP: ImageButton
    private lateinit var back: ImageButton
    private lateinit var balanceT: TextView
    private lateinit var betT: EditText
    private lateinit var winT: TextView
    /**
     * Stake for the current spin; Spin replaces it with the parsed and clamped text field value,
     * and awardWin multiplies it.
     */
    private var bet: Int = 0
    private lateinit var li1: LinearLayout
    private lateinit var li2: LinearLayout
    private lateinit var li3: LinearLayout
    private lateinit var li4: LinearLayout
    private lateinit var li5: LinearLayout
    /**
     * Pixel height of one reel cell, taken from the first column only, and used for every column's
     * travel distance.
     */
    private var cellSize = 0

    /**
     * Twelve drawable ids indexed by pickRandomSymbol; entries 8 to 11 repeat entries 0 to 3, so
     * those symbols compare equal when lines are scored.
     */
    private val playList: MutableList<Int> = mutableListOf()
    /**
     * Every ImageView of a column in top-to-bottom order, so index 0 is the top cell and the last
     * index is the bottom cell.
     */
    private val reelColumn1: MutableList<ImageView> = mutableListOf()
    private val reelColumn2: MutableList<ImageView> = mutableListOf()
    private val reelColumn3: MutableList<ImageView> = mutableListOf()
    private val reelColumn4: MutableList<ImageView> = mutableListOf()
    private val reelColumn5: MutableList<ImageView> = mutableListOf()

    /**
     * Paylines as five indexes into currentPicks, where index = column * 3 + position within the
     * three cells written for that column.
     */
    private val winnerList: MutableList<List<Int>> = mutableListOf()
    /**
     * The three top cells of each column, in column order, which show when the reels are at
     * translation 0.
     */
    private val gameListUp: MutableList<ImageView> = mutableListOf()
    private val gameListDown: MutableList<ImageView> = mutableListOf()

    /**
     * Symbols dealt in the last spin, one per visible cell, in the same order as the game list
     * that was filled.
     */
    private val currentPicks: MutableList<Int> = mutableListOf()

    private val rnd = Random()
    /**
     * Guards the one-time setup in the layout listener, which runs on every layout pass.
     */
    private var firstLayout = true
    /**
     * Set by evaluateLine for the line being scored and read by awardWin to pick the payout.
     */
    private var hasThreeMatch = false
    private var hasFourMatch = false
    private var hasFiveMatch = false

    private var auto: Boolean = false
    /**
     * How many entries of winnerList are scored each round; 15 covers all of them.
     */
    private var lines = 15
    private var balance: Int = 12000
    private var currentCount = 0
    private var win = 0
    /**
     * True while the reels are raised, showing their bottom cells; Spin flips it each round to
     * choose the direction.
     */
    private var isdown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_round)

        // Initialize UI elements
        bet = 500
        rel = findViewById(R.id.rel)
        spin = findViewById(R.id.spin)
        menu = findViewById(R.id.menu)
        info = findViewById(R.id.info)
        balanceT = findViewById(R.id.balanceT)
        autoP = findViewById(R.id.autoP)
        winT = findViewById(R.id.winT)
        betT = findViewById(R.id.betT)
        back = findViewById(R.id.back)
        li1= findViewById(R.id.li1)
        li2 = findViewById(R.id.li2)
        li3 = findViewById(R.id.li3)
        li4 = findViewById(R.id.li4)
        li5 = findViewById(R.id.li5)


        hideSystemUI()

        // Reel cells are sized from the column heights, which are only known once layout has run,
        // so setup waits for this callback.
        rel.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                hideSystemUI()
                // initPlaySymbols must run before populateColumn, because pickRandomSymbol indexes
                // playList; fillGameLists needs the columns already filled.
                if (firstLayout) {
                    initPlaySymbols()
                    populateColumn(li1, 30, reelColumn1)
                    populateColumn(li2, 40, reelColumn2)
                    populateColumn(li3, 50, reelColumn3)
                    populateColumn(li4, 60, reelColumn4)
                    populateColumn(li5, 70, reelColumn5)
                    onBtns()
                    firstLayout = false
                    // For example, a 600 px column gives 200 px cells, so the first reel later
                    // rises 27 * 200 = 5400 px.
                    cellSize = li1.height / 3
                    fillGameLists()
                }
                // Keep menu, spin, and back buttons square
                menu.layoutParams = LinearLayout.LayoutParams(menu.height, menu.height)
                back.layoutParams = LinearLayout.LayoutParams(back.height, back.height)
                spin.layoutParams = LinearLayout.LayoutParams(spin.height, spin.height)
            }
        })

        // Numeric keypad without suggestions, so the text usually parses as an Int in Spin.
        betT.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        betT.clearComposingText()
        betT.isCursorVisible = false
        betT.setBackgroundColor(Color.TRANSPARENT)

        // offBtns clears the click listener first, so the click that follows this unconsumed long
        // press does nothing. SPIN has no click listener while a round runs; that round's end then
        // starts the next one.
        spin.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                val idle = spin.hasOnClickListeners()
                offBtns()
                if (auto) {
                    auto = false
                } else {
                    auto = true
                    if (idle) Spin()
                }
                return false
            }
        })

        initWinningLines()
    }

    // Immersive sticky fullscreen without an action bar
    private fun hideSystemUI() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        supportActionBar?.hide()
    }

    /**
     * Fifteen paylines; the first three take the same position from every column, and the rest mix
     * positions or reuse a column.
     */
    private fun initWinningLines() {
        winnerList.add(listOf(2, 5, 8, 11, 14))
        winnerList.add(listOf(1, 4, 7, 10, 13))
        winnerList.add(listOf(0, 3, 6, 9, 12))
        winnerList.add(listOf(2, 4, 6, 10, 14))
        winnerList.add(listOf(0, 4, 8, 10, 12))
        winnerList.add(listOf(2, 4, 8, 10, 14))
        winnerList.add(listOf(0, 4, 6, 10, 12))
        winnerList.add(listOf(0, 5, 6, 11, 12))
        winnerList.add(listOf(2, 3, 8, 9, 14))
        winnerList.add(listOf(1, 4, 8, 10, 13))
        winnerList.add(listOf(1, 4, 6, 10, 13))
        winnerList.add(listOf(2, 1, 0, 3, 6))
        winnerList.add(listOf(14, 13, 12, 9, 6))
        winnerList.add(listOf(0, 1, 2, 5, 8))
        winnerList.add(listOf(12, 13, 14, 11, 8))
    }

    /**
     * Order matters: pickRandomSymbol maps its weights onto these positions.
     */
    private fun initPlaySymbols() {
        playList.add(R.drawable.aa)
        playList.add(R.drawable.fish)
        playList.add(R.drawable.j)
        playList.add(R.drawable.kk)
        playList.add(R.drawable.qq)
        playList.add(R.drawable.shark1)
        playList.add(R.drawable.shark2)
        playList.add(R.drawable.ten)
        playList.add(R.drawable.aa)
        playList.add(R.drawable.fish)
        playList.add(R.drawable.j)
        playList.add(R.drawable.kk)
    }

    /**
     * Maps a roll of 0 to 99 onto weighted slots; roll 47 lands in 45..48, index 2, the j
     * drawable. Counting the repeats at indexes 8 to 11, aa comes up 40% of the time, fish 15%, j
     * 9%, kk 6%, qq and shark1 10% each, shark2 and ten 5% each.
     */
    private fun pickRandomSymbol(): Int {
        val randomDecisionIndex = rnd.nextInt(100)
        val index = when {
            randomDecisionIndex < 35 -> 0
            randomDecisionIndex < 45 -> 1
            randomDecisionIndex < 49 -> 2
            randomDecisionIndex < 50 -> 3
            randomDecisionIndex < 60 -> 4
            randomDecisionIndex < 70 -> 5
            randomDecisionIndex < 75 -> 6
            randomDecisionIndex < 80 -> 7
            randomDecisionIndex < 85 -> 8
            randomDecisionIndex < 90 -> 9
            randomDecisionIndex < 95 -> 10
            else -> 11
        }
        return playList[index]
    }

    /**
     * Adds count square cells, each a third of the column height, so exactly three fit in view;
     * the list keeps them in the same order as the layout.
     */
    private fun populateColumn(l: LinearLayout, count: Int, list: MutableList<ImageView>) {
        for (i in 0 until count) {
            val im = ImageView(this)
            im.layoutParams = LinearLayout.LayoutParams(l.height / 3, l.height / 3)
            im.setBackgroundResource(pickRandomSymbol())
            l.addView(im)
            list.add(im)
        }
    }

    /**
     * Slides every reel back to translation 0 to show its top three cells; each column lasts
     * longer than the one before it, so the reels stop left to right.
     */
    private fun dropReels() {

        for (view in reelColumn1) {
            view.animate().translationY(0f).setDuration(2200L)
                .start()
        }
        for (view in reelColumn2) {
            view.animate().translationY(0f).setDuration(2300L)
                .start()
        }
        for (view in reelColumn3) {
            view.animate().translationY(0f).setDuration(2600L)
                .start()
        }
        for (view in reelColumn4) {
            view.animate().translationY(0f).setDuration(2900L)
                .start()
        }
        for (view in reelColumn5) {
            view.animate().translationY(0f).setDuration(3100L)
                .start()
        }
        // The last cell of column five has the longest animation at 3100 ms, so its end callback
        // fires only after every reel has stopped.
        reelColumn5[reelColumn5.size-1].animate().setListener(reelStopListener)
    }

    /**
     * Raises each reel by its cell count minus three, e.g. 30 - 3 = 27 for column one, so cells 27
     * to 29 end up in view.
     */
    private fun raiseReels() {
        for (view in reelColumn1) {
            view.animate().translationY((-cellSize * 27).toFloat()).setDuration(2200L)
                .start()
        }
        for (view in reelColumn2) {
            view.animate().translationY((-cellSize * 37).toFloat()).setDuration(2300L)
                .start()
        }
        for (view in reelColumn3) {
            view.animate().translationY((-cellSize * 47).toFloat()).setDuration(2600L)
                .start()
        }
        for (view in reelColumn4) {
            view.animate().translationY((-cellSize * 57).toFloat()).setDuration(2900L)
                .start()
        }
        for (view in reelColumn5) {
            view.animate().translationY((-cellSize * 67).toFloat()).setDuration(3100L)
                .start()
        }
        reelColumn5[reelColumn5.size-1].animate().setListener(reelStopListener)
    }

    /**
     * Counts the run of equal neighbours along the line; a different neighbour starts it again, so
     * A A B B C gives no more than currentCount 1.
     */
    private fun evaluateLine(list: List<Int>) {
        // Flags are cleared per line so that one line's result does not pay on the next.
        currentCount = 0
        hasThreeMatch = false
        hasFourMatch = false
        hasFiveMatch = false

        // Compares the four neighbouring pairs; two equal pairs in a row mean three matching
        // symbols, e.g. A A A B B pays three-of-a-kind.
        for (i in 0..3) {
            if (currentPicks[list[i]] == currentPicks[list[i + 1]]) {
                currentCount++
                when (currentCount) {
                    2 -> hasThreeMatch = true
                    3 -> hasFourMatch = true
                    4 -> hasFiveMatch = true
                }
            } else {
                currentCount = 0
            }
        }

        when {
            // Any of the three flags leads to the same call; awardWin then pays only the highest
            // flag, since a longer run also set the shorter flags on its way.
            hasThreeMatch -> awardWin()
            hasFourMatch -> awardWin()
            hasFiveMatch -> awardWin()
        }
        // Runs once per line, so buttons are enabled again after scoring; an auto round disables
        // them again before its next spin.
        onBtns()
    }

    /**
     * Adds to win rather than replacing it, so all lines of one round add up; with bet 500, three
     * matching pays 4000.
     */
    private fun awardWin() {
        when {
            hasFiveMatch -> win += bet * 16
            hasFourMatch -> win += bet * 12
            hasThreeMatch -> win += bet * 8
        }
    }

    /**
     * Bottom cells are listed from the last index upward and top cells from index 0 downward, each
     * column in turn, giving 15 cells per list to match the payline indexes.
     */
    private fun fillGameLists() {

        gameListDown.add(reelColumn1[29])
        gameListDown.add(reelColumn1[28])
        gameListDown.add(reelColumn1[27])
        gameListDown.add(reelColumn2[39])
        gameListDown.add(reelColumn2[38])
        gameListDown.add(reelColumn2[37])
        gameListDown.add(reelColumn3[49])
        gameListDown.add(reelColumn3[48])
        gameListDown.add(reelColumn3[47])
        gameListDown.add(reelColumn4[59])
        gameListDown.add(reelColumn4[58])
        gameListDown.add(reelColumn4[57])
        gameListDown.add(reelColumn5[69])
        gameListDown.add(reelColumn5[68])
        gameListDown.add(reelColumn5[67])

        gameListUp.add(reelColumn1[0])
        gameListUp.add(reelColumn1[1])
        gameListUp.add(reelColumn1[2])
        gameListUp.add(reelColumn2[0])
        gameListUp.add(reelColumn2[1])
        gameListUp.add(reelColumn2[2])
        gameListUp.add(reelColumn3[0])
        gameListUp.add(reelColumn3[1])
        gameListUp.add(reelColumn3[2])
        gameListUp.add(reelColumn4[0])
        gameListUp.add(reelColumn4[1])
        gameListUp.add(reelColumn4[2])
        gameListUp.add(reelColumn5[0])
        gameListUp.add(reelColumn5[1])
        gameListUp.add(reelColumn5[2])
    }

    /**
     * Deals a new random symbol to every cell of the target list and records it, so scoring sees
     * exactly what those cells show.
     */
    private fun setPlayItems(list: List<ImageView>) {
        currentPicks.clear()
        for (i in 0 until list.size) {
            currentPicks.add(pickRandomSymbol())
            list[i].setBackgroundResource(currentPicks[i])
        }

    }

    /**
     * Must run after fillGameLists and initWinningLines, since it writes into the game lists and
     * its animation end scores against winnerList.
     */
    private fun Spin() {

        win = 0

        // Text that does not parse as an Int, such as an empty field, makes the bet 0.
        try {
            bet = betT.text.toString().toInt()
        } catch (e: Exception) {
            bet=0
        }
        if (bet < 0) bet = 0
        // Shrinks an oversized stake by tenths: a bet of 50000 against a balance of 12000 becomes
        // 5000. With a zero balance, any bet ends at 0.
        while (bet > balance) {
            bet /= 10
        }
        balance -= bet
        betT.setText(bet.toString())

        // New symbols go into the cells at the end the reels move toward, before the animation
        // starts.
        if (isdown) {
            setPlayItems(gameListUp)
            dropReels()
            isdown = false
        } else {
            setPlayItems(gameListDown)
            raiseReels()
            isdown = true
        }

    }

    /**
     * Spin first drops its own click listener, so a second tap during the round starts nothing;
     * back and auto stay active.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.spin -> {
                offBtns()
                Spin()
            }
            R.id.autoP -> auto = !auto
            R.id.back -> finish()
        }
    }

    /**
     * The activity handles all four buttons in onClick.
     */
    private fun onBtns() {
        menu.setOnClickListener(this)
        spin.setOnClickListener(this)
        autoP.setOnClickListener(this)
        back.setOnClickListener(this)
    }

    /**
     * Leaves autoP and back clickable, so auto mode can be switched off and the screen closed
     * while reels move.
     */
    private fun offBtns() {
        spin.setOnClickListener(null)
        menu.setOnClickListener(null)
    }

    /**
     * Attached to the final reel cell by dropReels and raiseReels; only onAnimationEnd does
     * anything.
     */
    var reelStopListener: Animator.AnimatorListener = object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {

            for (i in 0 until currentPicks.size) {
                Log.d("TAG", "onAnimationEnd: ${currentPicks[i]}")
            }

            // Scores all lines against currentPicks; win was reset to 0 at the start of Spin, so
            // it holds this round's total.
            for (i in 0 until lines) {
                evaluateLine(winnerList[i])
            }
            balance += win
            winT.setText("" + win)
            balanceT.setText("" + balance)

            // Reads the balance back from the view; below 500 it is reset to 10000, so play can
            // continue.
            if (balanceT.text.toString().toInt() < 500) {
                Toast.makeText(this@GameRoundActivity, "Take coins 10000", Toast.LENGTH_SHORT).show()
                balance = 10000
                balanceT.setText("" + balance)
            }

            // In auto mode the buttons re-enabled during scoring are disabled again, and the next
            // spin starts right away.
            if (auto) {
                offBtns()
                Spin()
            }
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationRepeat(animation: Animator) {
        }
    }
}

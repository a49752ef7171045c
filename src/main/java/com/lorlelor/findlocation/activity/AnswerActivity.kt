/*
 * Shows the question-and-answer page, scrolled to and highlighting one question picked by an index
 * extra. The highlight is applied once layout is done and removed at the first touch anywhere on
 * the screen.
 */
package com.lorlelor.findlocation.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.appcompat.app.AppCompatActivity

import com.lorlelor.findlocation.R

class AnswerActivity : AppCompatActivity(R.layout.activity_question_answer) {
    private var isSet = false

    /**
     * Indices 1 to 7 map to the question rows, and a missing extra defaults to 1; any other value
     * gives null, so nothing is highlighted or scrolled.
     */
    private val fView: LinearLayout? by lazy {
        when (intent?.getIntExtra(INDEX_KEY, 1)) {
            1 -> findViewById<LinearLayout>(R.id.question1)
            2 -> findViewById<LinearLayout>(R.id.question2)
            3 -> findViewById<LinearLayout>(R.id.question3)
            4 -> findViewById<LinearLayout>(R.id.question4)
            5 -> findViewById<LinearLayout>(R.id.question5)
            6 -> findViewById<LinearLayout>(R.id.question6)
            7 -> findViewById<LinearLayout>(R.id.question7)
            else -> null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // post defers the work until the row is laid out, so top holds its real offset for the
        // scroll.
        fView?.post {
            isSet = true
            fView?.setBackgroundColor(Color.parseColor("#c9e7ff"))
            findViewById<ScrollView>(R.id.scrollView).scrollTo(0, fView?.top ?: 0)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // isSet lets the reset run only once; the event still continues through normal dispatch.
        if (isSet) {
            isSet = false
            fView?.setBackgroundColor(Color.TRANSPARENT)
        }
        return super.dispatchTouchEvent(ev)
    }

    companion object {
        fun getIntent(context: Context, index: Int): Intent {
            return Intent(context, AnswerActivity::class.java).apply {
                putExtra(INDEX_KEY, index)
            }
        }

        private const val INDEX_KEY = "index_k"
    }
}

package com.lorlelor.findlocation.activity

import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.lorlelor.findlocation.R

/**
 * The list of common questions. Row n (from 1) opens the answers page marked at question n.
 */
class QuestionActivity : AppCompatActivity(R.layout.activity_question) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = findViewById<LinearLayout>(R.id.questionList)
        for (i in 0 until list.childCount) {
            list.getChildAt(i).setOnClickListener {
                startActivity(AnswerActivity.getIntent(this, i + 1))
            }
        }
    }
}

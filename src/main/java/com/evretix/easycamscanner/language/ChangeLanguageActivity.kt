/*
 * Offers a language picker. onCreate reads parallel arrays of codes and names, finds the saved
 * code's index, and hands the names and that index to a private adapter that checks only that
 * row's radio button. Row taps come back to the activity as views and are turned into positions.
 * The code at that position is applied, the document list is started in a fresh task, and this
 * screen closes.
 */
package com.evretix.easycamscanner.language

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evretix.easycamscanner.R
import com.evretix.easycamscanner.main.view.DocListActivity
import com.google.android.material.appbar.MaterialToolbar
import app.listener.LanguageItemListener

/**
 * Lists the languages the app has strings for, each in its own name, with the saved one marked.
 * Tapping one saves it and reopens the document list as a new task, so every screen loads in it.
 */
class ChangeLanguageActivity : AppCompatActivity(), LanguageItemListener {

    /**
     * Kept as a field because onItemClicked maps a tapped position back to a code.
     */
    private lateinit var languageCodes: Array<String>
    private lateinit var recyclerView: RecyclerView

    override fun attachBaseContext(newBase: Context) {
        // The saved language is applied to the base context before super, so this screen's
        // resources load in it.
        val context = LanguageManager.changeLanguage(newBase, LanguageManager.getSelectedLanguage(newBase))
        super.attachBaseContext(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_language)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = getString(R.string.language_screen_title)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Codes and names are parallel arrays: the name at an index is the language of the code
        // at the same index.
        languageCodes = resources.getStringArray(R.array.language_codes)
        val languageNames = resources.getStringArray(R.array.language_names)
        val selectedLanguage = LanguageManager.getSelectedLanguage(this)

        recyclerView = findViewById(R.id.languageRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = LanguageAdapter(
            languageNames,
            languageCodes.indexOf(selectedLanguage),
            this
        )
    }

    override fun onItemClicked(view: View) {
        val position = recyclerView.getChildAdapterPosition(view)
        // A view that is not bound to an adapter position gives NO_POSITION; such a tap is ignored
        // rather than indexing the array with -1.
        if (position == RecyclerView.NO_POSITION) {
            return
        }
        // The language is applied before the document list is started, so the change is in place
        // when the new task opens.
        LanguageManager.applyLanguage(applicationContext, languageCodes[position])
        // Clearing the task drops every screen loaded in the old language; the document list
        // starts afresh in the new one.
        val intent = Intent(this, DocListActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        // finish closes this screen even if the new task's clearing has not yet removed it.
        finish()
    }

    override fun onItemLongClicked(view: View) {
    }

    /**
     * selectedPosition is fixed when the adapter is made; picking a language closes the screen, so
     * the mark never needs to move.
     */
    private class LanguageAdapter(
        private val languageNames: Array<String>,
        private val selectedPosition: Int,
        private val listener: LanguageItemListener
    ) : RecyclerView.Adapter<LanguageAdapter.ViewHolder>() {

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val nameTextView: TextView = itemView.findViewById(R.id.languageNameTextView)
            val radioButton: RadioButton = itemView.findViewById(R.id.languageRadioButton)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.language_item_layout, parent, false)
            // The listener gets the row view; the activity finds its position from it.
            view.setOnClickListener { listener.onItemClicked(it) }
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.nameTextView.text = languageNames[position]
            // Set on every bind, so a recycled row that was checked elsewhere is unchecked here.
            holder.radioButton.isChecked = position == selectedPosition
        }

        override fun getItemCount(): Int = languageNames.size
    }
}

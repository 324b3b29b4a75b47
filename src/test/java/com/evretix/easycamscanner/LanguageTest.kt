/*
 * Checks that picking a language in the language screen stores it and reopens the document list in
 * that language. The language list is read from its RecyclerView rows, each with a name and a
 * radio button. A row click writes the choice to shared preferences and starts the document list
 * with a cleared task. Expected strings come from a configuration context built for the given
 * locale, so they do not depend on the process default locale that the app changes; restore puts
 * that default back afterwards.
 */
package com.evretix.easycamscanner

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evretix.easycamscanner.language.ChangeLanguageActivity
import com.evretix.easycamscanner.main.view.DocListActivity
import com.google.android.material.appbar.MaterialToolbar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    /**
     * The Robolectric application, used for preferences and for building locale-specific contexts.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Captured when the test instance is built, before the language screen can change it, so
     * restore can put it back.
     */
    private val startLocale = Locale.getDefault()

    @After
    fun restore() {
        // LanguageManager sets the process-wide default locale.
        Locale.setDefault(startLocale)
        // The document list opens the database, so its singleton is closed as well.
        forgetDatabase()
    }

    /**
     * Builds a context whose resources resolve for the given language, giving the expected text
     * for any locale without touching the default.
     */
    private fun strings(language: String) =
        app.createConfigurationContext(Configuration().apply { setLocale(Locale(language)) })

    @Test
    fun choosingHindiSavesItAndReopensTheDocumentListInHindi() {
        val screen = Robolectric.buildActivity(ChangeLanguageActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.languageRecyclerView)
        // The rows bind asynchronously; exactly two languages are offered.
        assertTrue(idleUntil { list.childCount == 2 })
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // English starts out selected and Hindi does not.
        assertEquals(
            listOf("English" to true, "हिन्दी" to false),
            rows.map { it.findViewById<TextView>(R.id.languageNameTextView).text.toString() to it.findViewById<RadioButton>(R.id.languageRadioButton).isChecked }
        )

        // Clicking the Hindi row itself, not only its radio button, applies the choice.
        rows[1].performClick()
        assertEquals("hi", app.getSharedPreferences("language_shared_pref", Context.MODE_PRIVATE).getString("SELECTED_LANGUAGE", null))
        val next = nextStarted(screen)!!
        assertEquals(DocListActivity::class.java.name, next.component!!.className)
        // CLEAR_TASK makes the new document list replace the existing back stack rather than sit
        // on top of it.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

        val docs = launch(next).get()
        val hindi = strings("hi")
        // The toolbar title and the empty-list text must both come from the Hindi resources.
        assertEquals(hindi.getString(R.string.app_name), docs.findViewById<MaterialToolbar>(R.id.toolbar).title.toString())
        val empty = docs.findViewById<TextView>(R.id.noDocTextView)
        assertTrue(idleUntil { empty.visibility == View.VISIBLE })
        assertEquals(hindi.getString(R.string.home_no_documents), empty.text.toString())
        // Confirms that the English and Hindi strings differ, so the Hindi assertion above cannot
        // pass by accident.
        assertNotEquals(strings("en").getString(R.string.home_no_documents), empty.text.toString())
    }
}

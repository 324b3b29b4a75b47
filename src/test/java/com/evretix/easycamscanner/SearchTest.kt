/*
 * Checks the search screen's filtering, its status message, its handling of later database changes
 * and its row clicks. Documents are stored on a worker thread before the activity opens. Queries
 * are then set through the SearchView without submitting, and the visible rows and the status text
 * are checked after each change. The loop inserts documents that match no query, to show that a
 * database change leaves the current "no results" state in place.
 */
package com.evretix.easycamscanner

import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.evretix.easycamscanner.db.Document
import com.evretix.easycamscanner.db.ScannerDatabase
import com.evretix.easycamscanner.preview.view.PreviewDocumentActivity
import com.evretix.easycamscanner.search.SearchDocActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun closeDatabase() = forgetDatabase()

    @Test
    fun queryListsMatchingNamesOrSaysNoneAndRowOpensPreview() {
        // The database is opened before the activity, so the documents exist by the time it first
        // loads.
        val database = ScannerDatabase.Companion!!.getDatabase(app)
        background {
            // The last Document argument is the page count, which the row shows next to the name:
            // 3 for the invoice.
            database.documentDao.insertDocument(Document("11", "Invoice March", 1, 2, "/none.jpg", 3))
            database.documentDao.insertDocument(Document("12", "Receipt", 1, 5, "/none.jpg", 1))
        }
        val activity = Robolectric.buildActivity(SearchDocActivity::class.java).setup().get()
        val search = activity.findViewById<SearchView>(R.id.searchView)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val status = activity.findViewById<TextView>(R.id.statusTextView)
        val prompt = activity.getString(R.string.search_for_documents)
        // Before any query, the status view shows the search prompt.
        assertTrue(idleFrames { status.isShown && status.text == prompt })

        // Passing false sets the text without submitting, so results follow the typed text.
        search.setQuery("Inv", false)
        // "Inv" matches only "Invoice March", and the status view hides while results are listed.
        assertTrue(idleFrames { rows(list) == listOf("Invoice March" to "3") && !status.isShown })
        search.setQuery("zzz", false)
        // The no-results message quotes the query.
        assertTrue(idleFrames { rows(list).isEmpty() && status.isShown && status.text == "No results for 'zzz'" })
        // A stored change reloads only the current query's results, not the earlier "Inv" ones
        for (n in 1..3) {
            // None of these names contain "zzz", so each insert must leave the empty result and
            // its message as they were.
            background { database.documentDao.insertDocument(Document("2$n", "Note $n", 1, 1, "/none.jpg", 1)) }
            // The condition never holds, so the call only lets queued work run before the checks
            // below.
            idleFrames(1_000) { false }
            assertTrue(rows(list).isEmpty() && status.isShown && status.text == "No results for 'zzz'")
        }
        // Clearing the query brings back the prompt instead of listing every document.
        search.setQuery("", false)
        assertTrue(idleFrames { status.isShown && status.text == prompt })

        search.setQuery("Inv", false)
        assertTrue(idleFrames { rows(list).size == 1 })
        list.getChildAt(0).performClick()
        val preview = nextStarted(activity)!!
        assertEquals(PreviewDocumentActivity::class.java.name, preview.component!!.className)
        // A row opens the preview with that document's number and name as extras.
        assertEquals("11", preview.getStringExtra("doc_number_key"))
        assertEquals("Invoice March", preview.getStringExtra("doc_name_key"))
    }
}

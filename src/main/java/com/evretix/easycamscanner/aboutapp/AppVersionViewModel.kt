/*
 * Checks once whether a newer version code has been published under the Realtime Database key
 * appVersionCode, and exposes the result as an integer status through LiveData. The status starts
 * as unknown. startListening attaches a listener whose first callback sets new, same or failed and
 * then detaches itself. onCleared detaches it if the view model ends before any callback arrives.
 */
package com.evretix.easycamscanner.aboutapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class AppVersionViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        /**
         * These are the status codes observers read from status; before a callback arrives, only
         * statusUnknown is ever set.
         */
        private const val statusUnknown = 1
        private const val statusFailed = 2
        private const val statusNewVersion = 3
        private const val statusSameVersion = 4
    }

    private val mutableStatus = MutableLiveData(statusUnknown)

    private val versionRef: DatabaseReference = FirebaseDatabase.getInstance().getReference("appVersionCode")

    private val versionListener = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            try {
                // A missing or non-numeric value throws NumberFormatException, caught below.
                val version = "${snapshot.value}".toLong()
                // Compares the published version code with this build's version code (14)
                if (14 < version) {
                    mutableStatus.value = statusNewVersion
                } else {
                    mutableStatus.value = statusSameVersion
                }
            } catch (e: NumberFormatException) {
                mutableStatus.value = statusFailed
            }
            // The listener detaches after its first delivery, so this is a one-time read and later
            // edits to the value are not reported.
            versionRef.removeEventListener(this)
        }

        override fun onCancelled(databaseError: DatabaseError) {
            // Cancellation, such as denied access, is shown as the same failed status as an
            // unparsable value.
            mutableStatus.value = statusFailed
            versionRef.removeEventListener(this)
        }
    }

    val status: LiveData<Int>
        get() = mutableStatus

    fun startListening() {
        versionRef.addValueEventListener(versionListener)
    }

    /**
     * This covers the case where neither callback ran before the view model was discarded.
     */
    override fun onCleared() {
        super.onCleared()
        versionRef.removeEventListener(versionListener)
    }
}

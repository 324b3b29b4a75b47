/*
 * Writes one feedback entry to the Firebase Realtime Database under the "feedback" node and
 * reports progress through a LiveData of FeedbackStatus. submitFeedback checks connectivity first
 * and then sets the status to STARTED. The write's success or failure listener later moves it to
 * SUCCESSFUL or ERROR. The status field is shared by the screen's observer and these listeners,
 * and each of them changes it with setValue.
 */
package com.evretix.easycamscanner.feedback.viewmodel;

import android.app.Application;
import android.os.Build;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.evretix.easycamscanner.feedback.FeedbackStatus;
import com.evretix.easycamscanner.feedback.report.Feedback;

import app.util.ConnectivityChecker;

public final class FeedbackViewModel extends AndroidViewModel {
    private final Application application;
    private final DatabaseReference firebaseDb;
    /**
     * Starts at NOT_STARTED, so a new observer receives a value that changes nothing on screen.
     */
    private MutableLiveData<FeedbackStatus> status = new MutableLiveData<>(FeedbackStatus.NOT_STARTED);

    public FeedbackViewModel(Application app) {
        super(app);
        this.application = app;
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("feedback");
        this.firebaseDb = reference;
    }

    public final LiveData<FeedbackStatus> getStatusLiveData() {
        return this.status;
    }

    public final void submitFeedback(String email, String feedbackText) {
        // Without a network no STARTED is published, so the screen never shows its progress dialog
        // in this case.
        if (!ConnectivityChecker.Companion.isNetworkAvailable(this.application)) {
            this.status.setValue(FeedbackStatus.NETWORK_ISSUE);
            return;
        }
        this.status.setValue(FeedbackStatus.STARTED);
        // Joins three build fields with single spaces: the manufacturer, then the device code,
        // then the model.
        String deviceName = Build.MANUFACTURER + " " + Build.DEVICE + " " + Build.MODEL;
        String osVersion = Build.VERSION.RELEASE;
        if (email == null) {
            email = "";
        }
        // The remaining fields keep their default values
        Feedback feedback = new Feedback(email, feedbackText, deviceName, osVersion);
        // push() generates a new unique child key. The entry is then written under that key, so
        // each submit adds a record rather than overwriting an earlier one.
        DatabaseReference pushedRef = this.firebaseDb.push();
        String key = pushedRef.getKey();
        if (key != null) {
            Task<Void> task = this.firebaseDb.child(key).setValue(feedback);
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public final void onSuccess(Void unused) {
                    status.setValue(FeedbackStatus.SUCCESSFUL);
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public final void onFailure(Exception e) {
                    status.setValue(FeedbackStatus.ERROR);
                    e.printStackTrace();
                }
            });
        } else {
            this.status.setValue(FeedbackStatus.ERROR);
        }
    }
}

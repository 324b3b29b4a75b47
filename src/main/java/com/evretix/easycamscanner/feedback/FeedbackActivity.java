/*
 * Collects an email and feedback text, hands them to a FeedbackViewModel and turns each status it
 * publishes into screen changes. The send button starts a submit, and a text watcher keeps the
 * button enabled and the navigation bar fully tinted only while the trimmed feedback is non-empty.
 * The status observer shows a blocking progress dialog on STARTED. On ERROR, NETWORK_ISSUE or
 * SUCCESSFUL it dismisses the dialog and shows a toast, and only SUCCESSFUL closes the screen.
 * Views are fetched through findCachedViewById, which stores each lookup in viewCache.
 */
package com.evretix.easycamscanner.feedback;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.evretix.easycamscanner.R;
import com.evretix.easycamscanner.feedback.viewmodel.FeedbackViewModel;
import com.evretix.easycamscanner.language.LanguageManager;

import app.ViewIds;

import java.util.HashMap;

import kotlin.text.StringsKt;

public final class FeedbackActivity extends AppCompatActivity {
    /**
     * Maps a view id, boxed as an Integer, to the View found for it; it is created lazily on the
     * first lookup.
     */
    private HashMap viewCache;
    private ProgressDialog progressDialog;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the stored language before any resource is read, so every
        // getString call below and in the observers returns text in that language.
        super.attachBaseContext(LanguageManager.changeLanguage(newBase, LanguageManager.getSelectedLanguage(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // The navigation bar starts at the faded tint used for an empty feedback field; the text
        // watcher switches it as the text changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Window window = getWindow();
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.colorAccent40));
        }
        setSupportActionBar((MaterialToolbar) findCachedViewById(ViewIds.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ActionBar actionBar2 = getSupportActionBar();
        if (actionBar2 != null) {
            actionBar2.setDisplayShowHomeEnabled(true);
        }
        ActionBar actionBar3 = getSupportActionBar();
        if (actionBar3 != null) {
            actionBar3.setTitle(getString(R.string.feedback));
        }
        // The dialog cannot be cancelled, so it stays up until a final status (success, error or
        // network issue) or the end of this screen dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading));
        ((MaterialToolbar) findCachedViewById(ViewIds.toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FeedbackActivity.this.onBackPressed();
            }
        });
        // The ViewModel is scoped to this activity and outlives a configuration change, so a
        // submit still in flight keeps publishing to the recreated screen's observer.
        final FeedbackViewModel viewModel = new ViewModelProvider(this, new ViewModelProvider.AndroidViewModelFactory(getApplication())).get(FeedbackViewModel.class);
        ((MaterialButton) findCachedViewById(ViewIds.sendButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                TextInputEditText emailIdEditText = (TextInputEditText) FeedbackActivity.this.findCachedViewById(ViewIds.emailIdEditText);
                Editable text = emailIdEditText.getText();
                String email = String.valueOf(text != null ? StringsKt.trim(text) : null);
                TextInputEditText feedbackEditText = (TextInputEditText) FeedbackActivity.this.findCachedViewById(ViewIds.feedbackEditText);
                Editable feedbackText = feedbackEditText.getText();
                String feedback = String.valueOf(feedbackText != null ? StringsKt.trim(feedbackText) : null);
                viewModel.submitFeedback(email, feedback);
            }
        });
        ((TextInputEditText) findCachedViewById(ViewIds.feedbackEditText)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                CharSequence trimmed = s != null ? StringsKt.trim(s) : null;
                // A field holding only spaces trims to length zero, so it counts as empty and
                // disables sending.
                boolean isEmpty = trimmed == null || trimmed.length() == 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    Window window = FeedbackActivity.this.getWindow();
                    window.setNavigationBarColor(ContextCompat.getColor(FeedbackActivity.this, isEmpty ? R.color.colorAccent40 : R.color.colorAccent));
                }
                MaterialButton materialButton = (MaterialButton) FeedbackActivity.this.findCachedViewById(ViewIds.sendButton);
                materialButton.setEnabled(!isEmpty);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // The observer is bound to this activity's lifecycle, and LiveData hands it the current
        // value when it starts. NOT_STARTED matches no branch, so a fresh screen does nothing.
        viewModel.getStatusLiveData().observe(this, new Observer<FeedbackStatus>() {
            @Override
            public final void onChanged(FeedbackStatus feedbackStatus) {
                if (feedbackStatus != null) {
                    if (feedbackStatus == FeedbackStatus.STARTED) {
                        progressDialog.show();
                    } else if (feedbackStatus == FeedbackStatus.NETWORK_ISSUE) {
                        // NETWORK_ISSUE is published without a STARTED before it, so this dismiss
                        // can hit a dialog that was never shown; dismissing a hidden dialog does
                        // nothing.
                        progressDialog.dismiss();
                        Activity activity = FeedbackActivity.this;
                        Toast.makeText(activity, activity.getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show();
                    } else if (feedbackStatus == FeedbackStatus.ERROR) {
                        progressDialog.dismiss();
                        Activity activity = FeedbackActivity.this;
                        Toast.makeText(activity, activity.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                    } else if (feedbackStatus == FeedbackStatus.SUCCESSFUL) {
                        progressDialog.dismiss();
                        Activity activity = FeedbackActivity.this;
                        Toast.makeText(activity, activity.getString(R.string.thank_you_submitting_feedback), Toast.LENGTH_SHORT).show();
                        // Only success closes the screen; after an error or network issue the
                        // typed text stays in place for another try.
                        FeedbackActivity.this.finish();
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A recreated screen shows its own dialog again for a status still STARTED.
        progressDialog.dismiss();
        super.onDestroy();
    }

    // Looks up views by id once and caches them
    public View findCachedViewById(int viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        // A stored null counts as a miss, so an id with no matching view is looked up again on
        // every call.
        View view = (View) this.viewCache.get(Integer.valueOf(viewId));
        if (view != null) {
            return view;
        }
        View foundView = findViewById(viewId);
        this.viewCache.put(Integer.valueOf(viewId), foundView);
        return foundView;
    }
}

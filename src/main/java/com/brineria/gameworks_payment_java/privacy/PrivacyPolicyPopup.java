/*
 * The setters store the title, deny text and listener, and show builds a new dialog from them each
 * time. Title and deny text must therefore be set before show, while the listener is read only
 * when a button is tapped.
 */
package com.brineria.gameworks_payment_java.privacy;

import android.app.Activity;
import android.app.AlertDialog;

import com.brineria.gameworks_payment_java.utility.GlobalPreferences;
import com.valbevan.app.R;

/**
 * Consent dialog shown before the game starts. Agreeing stores privacy_confirm so later starts
 * skip it; it cannot be dismissed without a choice.
 */
public class PrivacyPolicyPopup
{
    private final Activity activity;
    private String title;
    private String denyButtonText;
    private IPrivacyDialogEventListener eventListener;

    public PrivacyPolicyPopup(Activity activity) {
        this.activity = activity;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void seDenyButtonText(String text) {
        this.denyButtonText = text;
    }

    public void setEventListener(IPrivacyDialogEventListener listener) {
        this.eventListener = listener;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(R.string.privacy_message)
                .setCancelable(false)
                .setPositiveButton(R.string.privacy_agree, (dialog, which) -> {
                    // apply updates the in-memory preferences at once and the file later, so a
                    // read inside onConfirm already sees true; denying leaves the flag unset.
                    GlobalPreferences.getGlobalPrefsEditor(activity).putBoolean("privacy_confirm", true).apply();
                    if (eventListener != null) eventListener.onConfirm();
                })
                .setNegativeButton(denyButtonText, (dialog, which) -> {
                    if (eventListener != null) eventListener.onDeny();
                })
                .show();
    }
}

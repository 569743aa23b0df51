/*
 * Receives the user's choice from the privacy dialog: agree or deny.
 */
package com.brineria.gameworks_payment_java.privacy;

public interface IPrivacyDialogEventListener
{
    void onConfirm();

    void onDeny();
}

/*
 * Declares the results the enrollment screens report back: a cancelled enrollment, dialog
 * outcomes, the EULA choice, and the entered email, PIN, password, selected apps or chosen email.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui;

import java.util.ArrayList;

public interface MyKnoxUserInterfaceCallback {

    void onUserCancelEnrollment();

    void onErrorDialogUiClosed();

    void onRetryDialogResult(boolean yes);

    void onEulaResult(boolean accepted);

    void onEmailEntered(String email);

    void onPinEntered(String pin);

    void onPasswordEntered(String password);

    void onApplicationsSelected(ArrayList<String> appList);

    void onEmailSelected(String email);
}

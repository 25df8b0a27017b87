/*
 * Connects the platform fingerprint prompt to the login screen. startAuth registers this object as
 * the callback, errors and hints appear as long toasts, and a match copies the stored un/up prefs
 * into the LoginActivity's fields before calling its login. The constructor's context must be that
 * LoginActivity, because the success path casts it.
 */
package velnovia.gharasimobile.adapter;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.Toast;

import velnovia.gharasimobile.LoginActivity;

/**
 * Fingerprint callback for LoginActivity. On success it fills the login fields from the general
 * prefs un/up, which ServerTask saves after every successful login, and logs in with the fields
 * hidden.
 */
public class FingerprintAuth extends FingerprintManager.AuthenticationCallback {
    private Context context;

    public FingerprintAuth(Context context) {
        this.context = context;
    }

    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        CancellationSignal cancellationSignal = new CancellationSignal();
        // Flags 0 and this object as the callback, so the outcome arrives in the four overrides
        // below.
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        Toast.makeText(context, errString + "", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        Toast.makeText(context, helpString + "", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationFailed() {
        // A finger that does not match does not end the session, because the system keeps
        // listening, so this can fire several times in one prompt.
        Toast.makeText(context, "فشل التحقق من البصمة", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        LoginActivity loginActivity = (LoginActivity) context;
        loginActivity.loginInput.setText(ApiUtil.getGeneralPref(context, "un"));
        loginActivity.passwordInput.setText(ApiUtil.getGeneralPref(context, "up"));
        // The null argument stands in for the clicked View, and login submits the fields just
        // filled.
        loginActivity.login(null);
    }
}

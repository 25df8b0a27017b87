/*
 * Runs the login screen, with a username-and-password login and an optional fingerprint path.
 * onCreate binds the views and closes the screen at once when the user is already logged in.
 * Otherwise it starts fingerprint setup when the "isfinger" preference is "1", wires the login
 * button and requests places. The fingerprint path checks the device, generates an AES key in
 * AndroidKeyStore that requires user authentication, and loads that key into an AES/CBC/PKCS7
 * cipher in encrypt mode. It then hands that cipher to FingerprintAuth to start listening.
 */
package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.FingerprintAuth;
import velnovia.gharasimobile.adapter.ServerTask;

import android.Manifest;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class LoginActivity extends AppCompatActivity {

    /**
     * Static and assigned in onCreate, so setStatus only works after that assignment.
     */
    public static TextView statusLabel;
    public EditText loginInput;
    public EditText passwordInput;
    public ImageView fingerprintIcon;
    /**
     * Set to true whenever a fingerprint prompt is started, either from onCreate or from the
     * dialog.
     */
    public boolean fingerprintActive = false;
    private Button loginButton;
    private KeyStore keyStore;
    private Cipher cipher;
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;
    private KeyGenerator keyGenerator;
    /**
     * Passes a non-null argument, so login keeps both fields visible.
     */
    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View btn) {
            login("s");
        }
    };

    public static void setStatus(String st) {
        statusLabel.setText(st);
    }

    /**
     * Generates an AES key under the alias "testkey" for encryption and decryption, with CBC and
     * PKCS7 padding. Because it requires user authentication, the key can only be used through an
     * authenticated fingerprint CryptoObject.
     */
    private void createKey() throws LoginActivity.KeyCreationException {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");

            keyGenerator = KeyGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            // An AndroidKeyStore instance must be loaded before use; it takes no stream or
            // password.
            keyStore.load(null);

            keyGenerator.init(new KeyGenParameterSpec.Builder("testkey", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();

        } catch (KeyStoreException
                | NoSuchAlgorithmException
                | NoSuchProviderException
                | InvalidAlgorithmParameterException
                | CertificateException
                | IOException e) {
            e.printStackTrace();
            // Wraps the checked exceptions in one type. initFingerprint only logs it and still
            // goes on to initCipher.
            throw new KeyCreationException(e);
        }
    }


    /**
     * The dialog cannot be cancelled by back or by an outside touch, so its cancel button is the
     * only way out. That button also shows both fields again and clears them.
     */
    public void showFingerprintDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.finger_layout);

        Button cbtn = (Button) dialog.findViewById(R.id.btncancel);
        cbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                passwordInput.setVisibility(View.VISIBLE);
                loginInput.setVisibility(View.VISIBLE);
                passwordInput.setText("");
                loginInput.setText("");
            }
        });

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
        fingerprintActive = true;
        initFingerprint();
    }

    /**
     * Posts the API key to android/getPlaces under the name "getplaces"; no resultListener is set
     * on this task.
     */
    public void loadPlaces() {
        HashMap<String, String> params = new HashMap<>();
        params.put("key", ApiUtil.apiKey);
        params.put("isserver", "1");

        String[] pair = ApiUtil.makePair("android/getPlaces", "POST");
        new ServerTask(LoginActivity.this, params, null, null, "getplaces").execute(pair);
    }

    // A null argument hides the login and password fields
    public void login(String is) {
        if (is == null) {
            passwordInput.setVisibility(View.GONE);
            loginInput.setVisibility(View.GONE);
        } else {
            passwordInput.setVisibility(View.VISIBLE);
            loginInput.setVisibility(View.VISIBLE);
        }

        // The username is checked before the password, and an empty value shows an alert without
        // sending a request.
        String username = loginInput.getText().toString();
        String pass = passwordInput.getText().toString();
        if (username.equals("")) {
            ApiUtil.showAlert(this, "", "\u0645\u0646 \u0641\u0636\u0644\u0643 \u0642\u0645 \u0628\u0643\u062a\u0627\u0628\u0629 \u0627\u0633\u0645 \u0627\u0644\u062f\u062e\u0648\u0644");
            return;
        }

        if (pass.equals(""))
            ApiUtil.showAlert(this, "", "\u0645\u0646 \u0641\u0636\u0644\u0643 \u0642\u0645 \u0628\u0643\u062a\u0627\u0628\u0629 \u0643\u0644\u0645\u0629 \u0627\u0644\u0645\u0631\u0648\u0631");
        else {
            HashMap<String, String> params = new HashMap<>();
            params.put("clientlogin", username);
            params.put("clientpass", pass);
            params.put("key", ApiUtil.apiKey);

            String[] pair = ApiUtil.makePair("android/login", "POST");
            new ServerTask(LoginActivity.this, params, null, loginButton, "login").execute(pair);
        }

    }

    /**
     * Does anything only on API 23 or later. The checks run in order: hardware, permission,
     * enrolled fingerprints, then a secure lock screen. Each failed check shows a toast and
     * returns without starting authentication.
     */
    public void initFingerprint() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

            if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
                Toast.makeText(this, "\u0627\u0644\u062c\u0647\u0627\u0632 \u0644\u0627 \u064a\u062f\u0639\u0645 \u0627\u0644\u0628\u0635\u0645\u0629", Toast.LENGTH_SHORT).show();
                return;
            }

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "\u0645\u0646 \u0641\u0636\u0644\u0643 \u0627\u0645\u0646\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0635\u0644\u0627\u062d\u064a\u0629 \u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0627\u0644\u0628\u0635\u0645\u0629", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!fingerprintManager.hasEnrolledFingerprints()) {
                Toast.makeText(this, "\u0644\u0627 \u064a\u0648\u062c\u062f \u0627\u0639\u062f\u0627\u062f\u0627\u062a \u0644\u0644\u0628\u0635\u0645\u0629 \u0641\u064a \u0627\u0644\u062c\u0647\u0627\u0632! \u0627\u0644\u0631\u062c\u0627\u0621 \u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u0628\u0635\u0645\u0629 \u0641\u064a \u0627\u0644\u062c\u0647\u0627\u0632 \u0648\u0636\u0628\u0637 \u0627\u0644\u0627\u0639\u062f\u0627\u062f\u0627\u062a", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!keyguardManager.isKeyguardSecure()) {
                Toast.makeText(this, "\u0645\u0646 \u0641\u0636\u0644\u0643\u060c \u0642\u0645 \u0628\u0627\u062a\u0627\u062d\u0629 \u0642\u0641\u0644 \u0627\u0644\u0634\u0627\u0634\u0629 \u0627\u0644\u0627\u0645\u0646 \u0644\u0644\u062c\u0647\u0627\u0632 \u0645\u0646 \u0627\u0644\u0627\u0639\u062f\u0627\u062f\u0627\u062a", Toast.LENGTH_SHORT).show();
                return;
            }

            // A failure to create the key is only logged, and initCipher still runs.
            try {
                createKey();
            } catch (KeyCreationException e) {
                e.printStackTrace();
            }

            // initCipher throws instead of returning false, so this catch silently skips starting
            // authentication on any cipher failure.
            try {
                if (initCipher()) {

                    // The icon appears only when fingerprint login is enabled in the preferences.
                    if (ApiUtil.getGeneralPref(this, "isfinger").equals("1"))
                        fingerprintIcon.setVisibility(View.VISIBLE);

                    cryptoObject = new FingerprintManager.CryptoObject(cipher);
                    FingerprintAuth helper = new FingerprintAuth(this);
                    helper.startAuth(fingerprintManager, cryptoObject);

                }
            } catch (Exception ignored) {

            }

        }

    }

    /**
     * Returns true on success, and any failure throws a RuntimeException. The keystore is reloaded
     * so the key that createKey just generated can be read.
     */
    public boolean initCipher() {
        try {
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("testkey", null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }

    }

    public void gotoabout(View view) {
        Intent intent = new Intent();
        intent.setClass(this, AbountActivity.class);
        startActivity(intent);
    }

    public void gotoregister(View view) {
        Intent intent = new Intent();
        intent.setClass(this, registerActivity.class);
        startActivity(intent);
    }

    public void gotoresetpass(View view) {
        Intent intent = new Intent();
        intent.setClass(this, ResetPassActivity.class);
        startActivity(intent);
    }

    /**
     * Opens ApiUtil.baseUrl with a view intent; privacypolicy opens the same address.
     */
    public void gotosite(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApiUtil.baseUrl));
        startActivity(intent);
    }

    /**
     * Goes back to MainActivity with FLAG_ACTIVITY_CLEAR_TOP and the extra "isclose" set to
     * "okis", then finishes this screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("isclose", "okis");
        startActivity(intent);
        this.finish();
    }

    /**
     * The fingerprint icon gets its listener before the logged-in check. Fingerprint setup can
     * also start before loginButton and statusLabel are bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().hide();

        loginInput = (EditText) findViewById(R.id.clientlogin);
        passwordInput = (EditText) findViewById(R.id.clientpass);
        fingerprintIcon = (ImageView) findViewById(R.id.imgprint);
        fingerprintIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFingerprintDialog();
            }
        });

        // A logged-in user needs no login screen: it closes before any fingerprint prompt or
        // places request starts.
        if (ApiUtil.isLoggedIn(this)) {
            LoginActivity.this.finish();
            return;
        }

        if (ApiUtil.getGeneralPref(this, "isfinger").equals("1")) {
            fingerprintActive = true;
            initFingerprint();
        }


        loginButton = (Button) findViewById(R.id.btnlogin);
        statusLabel = (TextView) findViewById(R.id.lblresultlogin);
        loginButton.setOnClickListener(loginClickListener);
        loadPlaces();

    }

    public void privacypolicy(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApiUtil.baseUrl));
        startActivity(intent);
    }

    /**
     * Wraps the keystore and generator exceptions that createKey can raise.
     */
    private class KeyCreationException extends Exception {
        public KeyCreationException(Exception e) {
            super(e);
        }
    }
}

/*
 * Sends the entered mobile and password, with the device's Android id and model, to the login API.
 * A successful answer with a session is stored by AuthManager. After that the credentials are
 * saved for later session refreshes, the user topic is subscribed with the new session token, and
 * the home screen replaces this one. Any other answer or error is shown in the error line.
 */
package com.ralralin.kingmatka;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import app.shared.messaging.TopicSubscriptionManager;

/**
 * Login with mobile and password. A success stores the session, the user and the credentials,
 * subscribes the user topic and opens the home screen.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText mobileInput;
    private EditText passwordInput;
    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mobileInput = findViewById(R.id.input_mobile);
        passwordInput = findViewById(R.id.input_password);
        errorText = findViewById(R.id.login_error);
        findViewById(R.id.btn_login).setOnClickListener(v -> login());
    }

    private void login() {
        // The mobile is trimmed but the password is used as typed, so surrounding spaces stay part
        // of the password.
        String mobile = mobileInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        // Clears any previous message before each attempt.
        errorText.setText("");
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        ApiService.getInstance(this).login(mobile, password, deviceId, Build.MODEL, new ApiService.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!AuthManager.getInstance(LoginActivity.this).saveLoginAnswer(response)) {
                    errorText.setText(response.optString("msg", "Login failed"));
                    return;
                }
                // Saved only after the answer is accepted, so refused credentials are never kept.
                CredentialManager.getInstance(LoginActivity.this).saveCredentials(mobile, password);
                new TopicSubscriptionManager(LoginActivity.this).subscribeUserTopic(response.optString("session"));
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // Finishing keeps the back button from returning to the login form.
                finish();
            }

            @Override
            public void onError(String error) {
                errorText.setText(error);
            }
        });
    }
}

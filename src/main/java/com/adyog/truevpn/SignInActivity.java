/*
 * Reads a name and an email. When either sign-in button is tapped, it passes the chosen way and
 * the email to FirebaseAuth, stores the way under AuthName in the Prefs preferences, and hands the
 * way, name and email to MainActivity as extras.
 */
package com.adyog.truevpn;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;

import de.blinkt.openvpn.MainActivity;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.activity.BaseActivity;

/**
 * Launcher: signs the user in as "Gmail" or "Oauth" and opens MainActivity with the extras it reads.
 */
public class SignInActivity extends BaseActivity implements View.OnClickListener {
    EditText mName, mEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        mName = (EditText) findViewById(R.id.signInName);
        mEmail = (EditText) findViewById(R.id.signInEmail);
        findViewById(R.id.signInGmail).setOnClickListener(this);
        findViewById(R.id.signInOauth).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the two sign-in buttons are registered, so any id other than signInGmail means
        // Oauth.
        String way = view.getId() == R.id.signInGmail ? "Gmail" : "Oauth";
        String email = mEmail.getText().toString().trim();
        // The email is trimmed first, so an email of only spaces also stops here, with nothing
        // stored or started.
        if (email.isEmpty()) {
            Toast.makeText(this, R.string.email_required, Toast.LENGTH_LONG).show();
            return;
        }
        FirebaseAuth.getInstance().signIn(way, email);
        // MainActivity.signOutLogin reads AuthName.
        getSharedPreferences("Prefs", MODE_PRIVATE).edit().putString("AuthName", way).commit();
        Intent main = new Intent(this, MainActivity.class);
        main.putExtra("Key_SignOut", way);
        main.putExtra("Name", mName.getText().toString().trim());
        main.putExtra("email", email);
        startActivity(main);
        // Finishing takes sign-in off the back stack, so Back from MainActivity doesn't return
        // here.
        finish();
    }
}

/*
 * Shows the contact form and, on send, passes the typed text to UtilMethods.sendEmail with the
 * contact subject.
 */
package com.weltadex.dashvpn;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.weltadex.common.util.UtilMethods;

/**
 * Lets the user write a message to support and sends it by e-mail.
 */
public class ContactUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
    }

    /**
     * Takes a View so it can serve as a layout click handler.
     */
    public void sendMessage(View v) {
        String message = ((EditText) findViewById(R.id.contact_message)).getText().toString();
        UtilMethods.sendEmail(this, getString(R.string.contact_us_subject), message, null, null, false);
        // Closes the form right after handing off the message.
        finish();
    }
}

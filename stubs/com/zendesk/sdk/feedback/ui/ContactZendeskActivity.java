/* Stand-in for the Zendesk support SDK 1.x (a help-desk service, not served here): only the members the app calls. */
package com.zendesk.sdk.feedback.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zendesk.sdk.model.request.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.network.impl.ZendeskConfig;

/** The contact screen: shows the subject, tags and custom fields the ticket would carry. */
public class ContactZendeskActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder text = new StringBuilder();
        BaseZendeskFeedbackConfiguration configuration = ZendeskConfig.INSTANCE.getContactConfiguration();
        if (configuration != null) {
            text.append(configuration.getRequestSubject()).append('\n').append(configuration.getTags());
        }
        for (CustomField field : ZendeskConfig.INSTANCE.getCustomFields()) {
            text.append('\n').append(field.getId()).append(": ").append(field.getValue());
        }
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }
}

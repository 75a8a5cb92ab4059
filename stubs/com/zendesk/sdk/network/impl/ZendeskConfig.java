/* Stand-in for the Zendesk support SDK 1.x (a help-desk service, not served here): only the members the app calls. */
package com.zendesk.sdk.network.impl;

import android.content.Context;

import com.zendesk.sdk.model.request.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.model.request.CustomField;

import java.util.ArrayList;
import java.util.List;

/**
 * init ignores its arguments and only sets a flag; the real SDK configures its help-desk
 * connection with them.
 */
public enum ZendeskConfig {
    INSTANCE;

    private boolean initialized;
    private BaseZendeskFeedbackConfiguration contactConfiguration;
    private List<CustomField> customFields = new ArrayList<>();

    public void init(Context context, String url, String appId, String oauthClientId) {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setContactConfiguration(BaseZendeskFeedbackConfiguration configuration) {
        contactConfiguration = configuration;
    }

    public BaseZendeskFeedbackConfiguration getContactConfiguration() {
        return contactConfiguration;
    }

    public void setCustomFields(List<CustomField> fields) {
        customFields = fields;
    }

    public List<CustomField> getCustomFields() {
        return customFields;
    }
}

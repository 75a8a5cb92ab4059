/* Stand-in for the Zendesk support SDK 1.x (a help-desk service, not served here): only the members the app calls. */
package com.zendesk.sdk.model.request;

import java.util.List;

public abstract class BaseZendeskFeedbackConfiguration {
    public abstract List<String> getTags();

    public abstract String getRequestSubject();
}

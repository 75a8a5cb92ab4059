/* Stand-in for the Zendesk support SDK 1.x (a help-desk service, not served here): only the members the app calls. */
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

/** The help-centre screen: shows which article labels it was opened for. */
public class SupportActivity extends Activity {
    public static final String EXTRA_LABELS = "labels";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] labels = getIntent().getStringArrayExtra(EXTRA_LABELS);
        TextView view = new TextView(this);
        view.setText(labels == null ? "" : TextUtils.join(", ", labels));
        setContentView(view);
    }

    public static class Builder {
        private String[] labels;

        public Builder listArticlesByLabels(String... labels) {
            this.labels = labels;
            return this;
        }

        public void show(Context context) {
            context.startActivity(new Intent(context, SupportActivity.class).putExtra(EXTRA_LABELS, labels));
        }
    }
}

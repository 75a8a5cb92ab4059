/* Stand-in for the Facebook SDK 4.x (a sign-in service, not rebuilt here): only the members the app calls. */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareLinkContent;

import java.util.ArrayList;
import java.util.List;

/** Keeps what was shared in a list that can be read back, in place of the Facebook share screen. */
public class ShareDialog {
    private static final List<ShareLinkContent> shared = new ArrayList<>();

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<?> contentType) {
        return ShareLinkContent.class.equals(contentType);
    }

    public static List<ShareLinkContent> getShared() {
        return shared;
    }

    public void show(ShareLinkContent content) {
        shared.add(content);
    }
}

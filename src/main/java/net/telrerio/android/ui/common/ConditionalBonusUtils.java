package net.telrerio.android.ui.common;

import java.util.List;

import net.telrerio.android.model.Message;

/**
 * Finds the user's special-mission banner among the inbox messages.
 */
public class ConditionalBonusUtils {

    private static final String SUBJECT_BANNER = "banner";

    /** The first banner message, or null when there is none. */
    public static Message checkThereIsBannerMessage(List<Message> messages) {
        if (messages != null) {
            for (Message message : messages) {
                if (message != null && SUBJECT_BANNER.equals(message.getSubject()) && message.getContent() != null) {
                    return message;
                }
            }
        }
        return null;
    }
}

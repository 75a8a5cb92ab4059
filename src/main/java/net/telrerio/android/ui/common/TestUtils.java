package net.telrerio.android.ui.common;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.model.Test;

/**
 * The user's A/B test groups, as the server assigns them.
 */
public class TestUtils {

    /** True when the placement experiment puts the user in the group that sees only Play & Earn. */
    public static boolean showPlayAndEarnOnly() {
        if (DroidBountyApplication.getActiveTestGroups() != null) {
            for (Test test : DroidBountyApplication.getActiveTestGroups()) {
                if (Constants.ACTIVE_TEST_GROUPS_EXPERIMENT_US_PLACEMENT.equals(test.getExperiment())
                        && Constants.ACTIVE_TEST_GROUPS_GROUP_PLAY_AND_EARN_ONLY.equals(test.getGroup())) {
                    return true;
                }
            }
        }
        return false;
    }
}

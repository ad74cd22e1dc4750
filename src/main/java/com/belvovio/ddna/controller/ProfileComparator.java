/*
 * Orders profiles so that, when priorityOnCurrentProfile is set, the profile returned by
 * PrefUtils.getCurrentProfile comes first. The rest are grouped by class simple name in descending
 * order and sorted by name within a class.
 */
package com.belvovio.ddna.controller;

import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.Profile;

import java.util.Comparator;

public class ProfileComparator implements Comparator<Profile> {

    private boolean priorityOnCurrentProfile;

    public ProfileComparator(boolean priorityOnCurrentProfile) {
        this.priorityOnCurrentProfile = priorityOnCurrentProfile;
    }

    @Override
    public int compare(Profile o1, Profile o2) {
        Profile current = PrefUtils.getCurrentProfile();
        if (current != null && o1.equals(current) && priorityOnCurrentProfile)
            return o2.equals(current) ? 0 : -1;
        else if ((current != null && o2.equals(current) && priorityOnCurrentProfile) || o1.getClass().getSimpleName().compareTo(o2.getClass().getSimpleName()) < 0)
            return 1;
        else if ((o1.getClass().getSimpleName().compareTo(o2.getClass().getSimpleName()) == 0))
            return o1.getName().compareTo(o2.getName());

        return -1;
    }
}

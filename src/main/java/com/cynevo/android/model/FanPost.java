/*
 * Article for a fan post that carries a recommendation count and a section, which sorting and
 * getSection both use.
 */
package com.cynevo.android.model;

import com.willowtreeapps.android.shared.lv.Sectionable;

public class FanPost extends Article implements Sectionable, Comparable<FanPost> {

    public enum FPType {RECOMMENDED, RECENT}

    public FPType section;
    public int numRecs;

    @Override
    public String getSection() {
        // A null section also yields "RECENT".
        return section == FPType.RECOMMENDED ? "RECOMMENDED" : "RECENT";
    }

    @Override
    public int compareTo(FanPost other) {
        if (section == other.section) return 0;
        if (section == FPType.RECOMMENDED) return -1;
        return 1;
    }
}

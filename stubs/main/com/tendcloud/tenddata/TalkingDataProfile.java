/*
 * Stand-in for TalkingData's SDK, which no registry serves: the account profile of a login.
 */
package com.tendcloud.tenddata;

public class TalkingDataProfile {
    private String name;

    public static TalkingDataProfile createProfile() {
        return new TalkingDataProfile();
    }

    public void setName(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }
}

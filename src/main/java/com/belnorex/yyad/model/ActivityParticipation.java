package com.belnorex.yyad.model;

import java.util.List;

/** Who takes part in an activity: some participants' avatars, their count, and the user's status (1 joined). */
public class ActivityParticipation {
    /**
     * Avatars of only some participants, so participantCount can exceed this list's size.
     */
    private List<String> avatars;
    private int participantCount;
    /**
     * The value 1 means the user has joined.
     */
    private int status;

    public List<String> getAvatars() {
        return avatars;
    }

    public void setAvatars(List<String> avatars) {
        this.avatars = avatars;
    }

    public int getParticipantCount() {
        return participantCount;
    }

    public void setParticipantCount(int participantCount) {
        this.participantCount = participantCount;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}

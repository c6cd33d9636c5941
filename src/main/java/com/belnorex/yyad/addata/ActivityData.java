package com.belnorex.yyad.addata;

/**
 * An activity ad: its title and image; the project id asks the service for its participants.
 */
public class ActivityData extends AdItem {
    private String activityTitle;
    private String imageUrl;
    /**
     * Filled by AdData.fill; a whole-number value like 42.0 is stored as "42".
     */
    private String projectId;

    public String getActivityTitle() {
        return activityTitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getProjectId() {
        return projectId;
    }
}

package com.lormevio.accounting.event;

/** Posted when a charge's image has been uploaded; carries the image's name (its URL part). */
public class ChargeEvent {
    public final String imageName;
    public final String imageUrl;

    public ChargeEvent(String imageName) {
        this.imageName = imageName;
        // imageUrl always holds the same string as imageName.
        this.imageUrl = imageName;
    }
}

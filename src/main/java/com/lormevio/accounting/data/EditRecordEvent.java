package com.lormevio.accounting.data;

/**
 * Posted on the app bus when a record of the list is to be edited.
 */
public class EditRecordEvent {
    /**
     * The record to be edited; set once when the event is made.
     */
    public final ChargeItemData chargeData;

    public EditRecordEvent(ChargeItemData chargeData) {
        this.chargeData = chargeData;
    }
}

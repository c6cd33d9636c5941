package com.lormevio.accounting.event;

/** Posted when the gesture password or its lock settings were set or changed. */
public class GestureSettingEvent {
}

package com.belnorex.tracker.util;

import org.json.JSONObject;

/** The parameter object ("d") of one tracked record. */
public class JsonParams extends JSONObject {
}

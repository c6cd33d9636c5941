/*
 * parseJson is the only place fields are filled. It keeps the raw text and reads the error codes,
 * description, result type and candidate texts from it. The predicates below only compare those
 * stored fields. A null input gives an object with the default values, and malformed JSON is
 * recorded as error -2 with the parser's message.
 */
package com.lormevio.accounting.jz.voice.asr;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The JSON parameters of one recogniser event: candidate texts, result type and error codes. */
public class AsrResult {
    private String json;
    private String[] resultsRecognition;
    private String resultType;
    /**
     * -1 means no code was given. hasError counts only values above 0, so neither -1 nor the -2
     * set on a parse failure counts as an error.
     */
    private int error = -1;
    private int subError = -1;
    private String desc;

    public static AsrResult parseJson(String json) {
        AsrResult result = new AsrResult();
        result.json = json;
        if (json == null) {
            return result;
        }
        try {
            JSONObject obj = new JSONObject(json);
            result.error = obj.optInt("error", -1);
            result.subError = obj.optInt("sub_error", -1);
            result.desc = obj.optString("desc", null);
            result.resultType = obj.optString("result_type", null);
            JSONArray texts = obj.optJSONArray("results_recognition");
            if (texts != null) {
                // The array is created only when the key is present; otherwise
                // getResultsRecognition returns null.
                result.resultsRecognition = new String[texts.length()];
                for (int i = 0; i < texts.length(); i++) {
                    result.resultsRecognition[i] = texts.getString(i);
                }
            }
        } catch (JSONException e) {
            // Fields read before the exception keep their values; only the error code and the
            // description are overwritten.
            result.error = -2;
            result.desc = e.getMessage();
        }
        return result;
    }

    public String[] getResultsRecognition() {
        return resultsRecognition;
    }

    public int getError() {
        return error;
    }

    public int getSubError() {
        return subError;
    }

    public String getDesc() {
        return desc;
    }

    public boolean hasError() {
        return error > 0;
    }

    public boolean isPartialResult() {
        return "partial_result".equals(resultType);
    }

    public boolean isFinalResult() {
        return "final_result".equals(resultType);
    }

    @Override
    public String toString() {
        // String.valueOf turns a null raw text into the text "null" instead of throwing.
        return String.valueOf(json);
    }
}

package com.lormevio.accounting.jz.voice.asr;

/**
 * Receives one recognition session's steps and keeps its status: ready while listening, waiting
 * once speech has ended, finished after a result, an error or exit.
 */
public class AsrEventListener {
    /**
     * The numbers do not follow the order of the steps: RECOGNITION (3) comes before FINISHED (2).
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_READY = 1;
    public static final int STATUS_FINISHED = 2;
    public static final int STATUS_RECOGNITION = 3;

    private int status = STATUS_NONE;

    public int getStatus() {
        return status;
    }

    public void onAsrReady() {
        status = STATUS_READY;
    }

    /**
     * Partial results and volume leave the status as it is.
     */
    public void onAsrPartialResult(String[] results, AsrResult result) {
    }

    public void onAsrEnd() {
        status = STATUS_RECOGNITION;
    }

    public void onAsrFinalResult(String[] results, AsrResult result) {
        status = STATUS_FINISHED;
    }

    /**
     * Overrides must call these methods through super, or the status stops following the session.
     */
    public void onAsrFinishError(int errCode, int subErrorCode, String descMessage, AsrResult result) {
        status = STATUS_FINISHED;
    }

    public void onAsrVolume(int level, int subLevel) {
    }

    public void onAsrExit() {
        status = STATUS_FINISHED;
    }
}

/*
 * Holds the server's consumption analysis for a period: totals, a score with its text, and a block
 * per spending kind. Each block gives comparison figures against people of the same age, sex and
 * region, and advice text. There are no setters and no constructor, so every value is read through
 * a getter. Any field never set reads as 0, or null for the texts.
 */
package com.lormevio.accounting.data;

/**
 * The consumption analysis the server returns: income and expense of the analysed period, the
 * score and its text, and for unnecessary, impulse ("heart") and necessary spending the amount,
 * how it compares with people of the same age, sex and region, and advice.
 */
public class ConsumeAnalysis {
    /**
     * The period's expense and income; the expense field is named totalExpand as it stands.
     */
    private double totalExpand;
    private double totalIncome;
    private float analysisResultRatio;
    private String analysisResult;
    /**
     * The unnecessary spending block: its amount, then the age, sex and region comparisons, then
     * the advice.
     */
    private double unnecessaryConsume;
    private float unnecessaryConsumeVsAgeRatio;
    private float unnecessaryConsumeVsSexRatio;
    private float unnecessaryConsumeVsRegion;
    private String unnecessaryConsumeDesc;
    /**
     * The impulse spending block, laid out the same way as the unnecessary one.
     */
    private double heartConsume;
    private float heartConsumeVsAgeRatio;
    private float heartConsumeVsSexRatio;
    private float heartConsumeVsRegion;
    private String heartConsumeDesc;
    /**
     * Unlike the other two kinds, necessary spending has no amount here, only its three
     * comparisons and its advice text.
     */
    private float necessaryConsumeVsAgeRatio;
    private float necessaryConsumeVsSexRatio;
    private float necessaryConsumeVsRegion;
    private String necessaryConsumeDesc;

    public double getTotalExpand() {
        return totalExpand;
    }

    public double getTotalIncome() {
        return totalIncome;
    }

    public float getAnalysisResultRatio() {
        return analysisResultRatio;
    }

    public String getAnalysisResult() {
        return analysisResult;
    }

    public double getUnnecessaryConsume() {
        return unnecessaryConsume;
    }

    public float getUnnecessaryConsumeVsAgeRatio() {
        return unnecessaryConsumeVsAgeRatio;
    }

    public float getUnnecessaryConsumeVsSexRatio() {
        return unnecessaryConsumeVsSexRatio;
    }

    public float getUnnecessaryConsumeVsRegion() {
        return unnecessaryConsumeVsRegion;
    }

    public String getUnnecessaryConsumeDesc() {
        return unnecessaryConsumeDesc;
    }

    public double getHeartConsume() {
        return heartConsume;
    }

    public float getHeartConsumeVsAgeRatio() {
        return heartConsumeVsAgeRatio;
    }

    public float getHeartConsumeVsSexRatio() {
        return heartConsumeVsSexRatio;
    }

    public float getHeartConsumeVsRegion() {
        return heartConsumeVsRegion;
    }

    public String getHeartConsumeDesc() {
        return heartConsumeDesc;
    }

    public float getNecessaryConsumeVsAgeRatio() {
        return necessaryConsumeVsAgeRatio;
    }

    public float getNecessaryConsumeVsSexRatio() {
        return necessaryConsumeVsSexRatio;
    }

    public float getNecessaryConsumeVsRegion() {
        return necessaryConsumeVsRegion;
    }

    public String getNecessaryConsumeDesc() {
        return necessaryConsumeDesc;
    }
}

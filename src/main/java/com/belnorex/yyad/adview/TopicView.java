/*
 * Shows topic ads as rows and, when one is opened, sends it either to the host's topic screen or
 * to the inherited open handling, depending on its topic id.
 */
package com.belnorex.yyad.adview;

import android.content.Context;
import android.text.TextUtils;

import com.belnorex.yyad.AdManager;
import com.belnorex.yyad.addata.TopicData;

/** Topics; a topic with an id opens the host's topic screen, else its link. */
public class TopicView extends ItemRowsView<TopicData> {
    public TopicView(Context context) {
        super(context, "\u4e13\u9898\u5e7f\u544a");
    }

    @Override
    String imageOf(TopicData item) {
        return item.getImageUrl();
    }

    @Override
    CharSequence textOf(TopicData item) {
        return item.getText();
    }

    @Override
    void open(TopicData item) {
        // isEmpty treats null and "" alike, so both fall back to the link; an id "12" instead
        // calls gotoTopicDetail with "12".
        if (TextUtils.isEmpty(item.getTopicId())) {
            super.open(item);
        } else {
            AdManager.getModuleAdapter().gotoTopicDetail(getContext(), item.getTopicId());
        }
    }
}

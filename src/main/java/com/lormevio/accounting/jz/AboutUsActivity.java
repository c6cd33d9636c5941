/*
 * Builds an intent that carries the about data's three contact strings as extras. On creation it
 * fills one text view per extra, each with its label in front.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.net.data.AboutUsData;

/**
 * About us: the app's version and the ways to reach the maker that the about call answered
 * (service telephone, official account, QQ group); empty when it did not answer.
 */
public class AboutUsActivity extends BaseActivity {
    private static final String PARAM_TELEPHONE = "PARAM_TELEPHONE";
    private static final String PARAM_WECHAT = "PARAM_WECHAT";
    private static final String PARAM_QQ_GROUP = "PARAM_QQ_GROUP";

    public static Intent createIntent(Context context, AboutUsData data) {
        Intent intent = new Intent(context, AboutUsActivity.class);
        // With no data no extras are put, so every contact line later reads null and is shown
        // empty.
        if (data != null) {
            intent.putExtra(PARAM_TELEPHONE, data.getTelephone())
                    .putExtra(PARAM_WECHAT, data.getWechatAccount())
                    .putExtra(PARAM_QQ_GROUP, data.getQqGroupKey());
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("关于我们");
        ((TextView) findViewById(R.id.tv_version)).setText(String.format("版本：%s", "4.2.1"));
        // Each row is filled on its own, so one missing contact blanks only its own line.
        show(R.id.tv_telephone, "客服电话：", PARAM_TELEPHONE);
        show(R.id.tv_wechat, "微信公众号：", PARAM_WECHAT);
        show(R.id.tv_qq_group, "QQ群：", PARAM_QQ_GROUP);
    }

    /**
     * Reads the named string extra. A null value clears the view instead of showing the label
     * alone, so a label such as "QQ群：" never appears without a value after it.
     */
    private void show(int viewId, String label, String extra) {
        String value = getIntent().getStringExtra(extra);
        ((TextView) findViewById(viewId)).setText(value == null ? "" : label + value);
    }
}

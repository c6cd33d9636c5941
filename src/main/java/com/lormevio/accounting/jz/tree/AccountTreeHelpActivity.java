/*
 * Shows a fixed help page for the account tree levels: onCreate sets the layout, and initViews
 * installs the toolbar as the action bar and puts the rules text into its TextView. Swipe-back is
 * turned off and the status bar is marked dark.
 */
package com.lormevio.accounting.jz.tree;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.BaseActivity;

public class AccountTreeHelpActivity extends BaseActivity {

    /**
     * The rules are one literal string shown as is, so editing it here changes the screen
     * directly; the blank lines between items come from the embedded newlines.
     */
    String ruleText ="1、记账树有9个等级，等级越高，您所能享受的会员权益即导出文件、升级金豆、尊享皮肤等特权则越多。\n" +
            "\n" +
            "2、根据您的会员等级，月导出文件数从8-25封不等，升1级获得的金豆有1-2个（金豆可抽奖），另金树以上等级方可获得一套尊享皮肤的使用权。\n" +
            "\n" +
            "3、您也可通过使用攻略如“打赏+3天、分享朋友圈+2天、给个好评+2天、浇水+1天”（四个攻略中增加天数的方式 ，除好评每周生效一次，其他三种可每天生效一次）方式快速提升树的等级！\n" +
            "\n" +
            "4、时间累计以您实际打开客户端和使用攻略快速升级合计的天数为准；天数越多，树的等级越高。如第1天和第3天登录了客户端，第2天中断，则合计登录天数为2天。\n" +
            "\n" +
            "5、若您已累计登录达600天,即可获得一棵皇冠树，即可享受最高等级尊享特权；\n" +
            "\n" +
            "6、600天后，重新从种子开始累计叠加，如登录达605天，则可获得一棵皇冠树+1个种子（若达651天即皇冠+壮树则再送1个金豆，以此类推），同样可享受最高等级尊享特权。\n" +
            "\n" +
            "7、温馨提示：仅需您当天登录客户端，即可+1天自动累计天数升级，亦可通过攻略提升天数。\n" +
            "\n" +
            "8、活动最终解释归示例账本所有，如有任何疑问请致电400-0000－000 （工作日：9:00-18:00）。";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_tree_help);
        initViews();
    }


    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    protected boolean isStatusBarDark() {
        return true;
    }

    /**
     * Also fills in the rules text, so it must run after setContentView.
     */
    private void initViews(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //规则
        TextView tv_rule = (TextView) findViewById(R.id.tv_rule);
        tv_rule.setText(ruleText);
    }

}

/*
 * Robolectric tests that money formatting and parsing follow the thousands-separator preference,
 * and that a jump link to the join screen carries its code there and back.
 */
package com.lormevio.accounting.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lormevio.accounting.jz.shareBook.JoinShareBooksActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AmountAndLinkTest {

    @Test
    public void amountsFollowTheThousandsSeparatorSettingAndRoundHalfUp() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("12345.60", AppUtils.formatMoneyGrouped(12345.6));
        assertEquals("0.01", AppUtils.formatMoney(0.005));
        // The only difference in the flags is the last argument: true gave "+5" with no decimals,
        // false kept "-5.50".
        assertEquals("+5", AppUtils.formatMoneySigned(5, true, true));
        assertEquals("-5.50", AppUtils.formatMoneySigned(-5.5, true, false));

        // The preference is shared, so the finally block turns it back off even when an assertion
        // fails, keeping later tests ungrouped.
        UserPrefs.putBoolean(context, "SP_THOUSANDS_SEPARATOR", true);
        try {
            assertEquals("12,345.60", AppUtils.formatMoneyGrouped(12345.6));
            // Only the grouped formatter follows the setting; plain formatMoney stays ungrouped.
            assertEquals("12345.60", AppUtils.formatMoney(12345.6));
            assertEquals(12345.6, AppUtils.parseMoney("12,345.60"), 0.0001);
            try {
                AppUtils.parseMoney("abc");
                fail("not a number is refused");
            } catch (NumberFormatException expected) {
            }
        } finally {
            UserPrefs.putBoolean(context, "SP_THOUSANDS_SEPARATOR", false);
        }
    }

    @Test
    public void inviteLinkOpensTheJoinScreenWithItsCode() {
        Context context = RuntimeEnvironment.getApplication();
        // The code holds a space and an ampersand, so the link must escape them and the intent
        // must decode them unchanged.
        Uri link = AppUtils.buildJumpUri(JoinShareBooksActivity.class, Collections.singletonMap("PARAM_CODE", "a b&c"));
        assertEquals("/" + JoinShareBooksActivity.class.getCanonicalName(), link.getPath());

        // Parsing the link's string again tests the text form rather than reusing the built Uri.
        Intent intent = AppUtils.parseJumpIntent(context, Uri.parse(link.toString()));
        assertEquals(JoinShareBooksActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("a b&c", intent.getStringExtra("PARAM_CODE"));
    }
}

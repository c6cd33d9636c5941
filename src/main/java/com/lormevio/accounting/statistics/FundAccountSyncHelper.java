package com.lormevio.accounting.statistics;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Date;

/**
 * Soft deletes (operation type 2, new version) of what hangs on a fund account that is being
 * deleted, so the deletion syncs.
 */
class FundAccountSyncHelper {

    /**
     * Marks the account and its live records deleted; returns the rows changed.
     */
    static int markFundAccountDeleted(DBHelper dbHelper, long version, FundAccount fundAccount) throws SQLException {
        Date now = new Date();
        UpdateBuilder<FundAccount, String> accountUpdate = dbHelper.getFundAccountDao().updateBuilder();
        // The row is kept and only marked deleted. The new version and write date make the next
        // sync send it.
        accountUpdate.updateColumnValue("operatortype", 2)
                .updateColumnValue("iversion", version)
                .updateColumnValue("cwritedate", now);
        // Rows already deleted are skipped, so their version and date stay and they are not
        // counted again.
        accountUpdate.where().eq("cfundid", fundAccount.getFundId()).and().ne("operatortype", 2);
        // The result is the account rows plus the charge rows changed, all stamped with the same
        // version.
        return accountUpdate.update() + deleteRelatedRecords(dbHelper, version, fundAccount);
    }

    /**
     * Marks the account's live records deleted; returns the rows changed.
     */
    static int deleteRelatedRecords(DBHelper dbHelper, long version, FundAccount fundAccount) throws SQLException {
        UpdateBuilder<UserCharge, String> chargeUpdate = dbHelper.getUserChargeDao().updateBuilder();
        chargeUpdate.updateColumnValue("operatortype", 2)
                .updateColumnValue("iversion", version)
                .updateColumnValue("cwritedate", new Date());
        // Charges are matched on ifunsid against the account's fund id.
        chargeUpdate.where().eq("ifunsid", fundAccount.getFundId()).and().ne("operatortype", 2);
        return chargeUpdate.update();
    }
}

/*
 * Empty marker interface that the expense holder classes share.
 */
package com.lormevio.accounting.data.expense;

public interface ExpenseMarker {
}

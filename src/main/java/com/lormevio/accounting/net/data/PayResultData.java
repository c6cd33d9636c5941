/*
 * An empty class, without any field to hold a value.
 */
package com.lormevio.accounting.net.data;

public class PayResultData {
}

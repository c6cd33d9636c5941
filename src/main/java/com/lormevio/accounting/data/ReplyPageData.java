/*
 * Declares a generic class whose type parameter T no member uses, because it has no members.
 */
package com.lormevio.accounting.data;

public class ReplyPageData<T> {
}

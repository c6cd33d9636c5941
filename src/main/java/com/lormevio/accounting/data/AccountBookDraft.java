/*
 * Holds one book's look, money and sharing details as fixed values and can turn them back into a
 * storable book row. The shared flag picks the row type: a ShareBooks row, or a BooksType row
 * owned by the current user. Equality and hashing use bookId alone, so two drafts of the same book
 * count as one in sets and maps.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.jz.JZApp;

/**
 * A book as listed on the book screen: its look, the money recorded in it and, for a shared
 * book, the members and the admin.
 */
public class AccountBookDraft {

    public final String bookId;
    public final boolean shared;
    public final String name;
    public final String color;
    public final Integer order;
    /**
     * Boxed, but the constructor fills both amounts from primitive doubles, so they are never null
     * after construction.
     */
    public final Double initialAmount;
    public final Double currentAmount;
    /** The member count of a shared book (the book list shows it beside the book). */
    public final int memberCount;
    public final Integer parentType;
    /** The book's default member ids. */
    public final String defMember;
    private String adminId;

    public AccountBookDraft(String bookId, boolean shared, String name, String color, Integer order,
                            double initialAmount, double currentAmount, int memberCount, Integer parentType, String defMember) {
        this.bookId = bookId;
        this.shared = shared;
        this.name = name;
        this.color = color;
        this.order = order;
        this.initialAmount = initialAmount;
        this.currentAmount = currentAmount;
        this.memberCount = memberCount;
        this.parentType = parentType;
        this.defMember = defMember;
    }

    public void setAdminId(String adminId) {
        this.adminId = adminId;
    }

    /**
     * The book row this entry stands for, with its id, owner (a personal book is the current
     * user's), name, look, order, parent type and default members.
     */
    public AccountBook createAccountBook() {
        AccountBook book;
        if (shared) {
            book = new ShareBooks(bookId);
        } else {
            BooksType type = new BooksType(bookId);
            type.setUserId(JZApp.getCurrentUserId());
            book = type;
        }
        book.setName(name);
        book.setColor(color);
        // A null order or parent type is stored as 0 on the row. The amounts, member count and
        // admin id are not copied onto the row.
        book.setOrder(order == null ? 0 : order);
        book.setParentType(parentType == null ? 0 : parentType);
        book.setDefMember(defMember);
        return book;
    }

    @Override
    public int hashCode() {
        // A null bookId hashes to 0.
        return bookId == null ? 0 : bookId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Only bookId is compared. When this draft's bookId is null, equals always returns false,
        // even against itself.
        return obj instanceof AccountBookDraft && bookId != null && bookId.equals(((AccountBookDraft) obj).bookId);
    }
}

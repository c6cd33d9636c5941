package com.lormevio.accounting.data;

import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.ShareBooks;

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
    public final Double initialAmount;
    public final Double currentAmount;
    /** The member count of a shared book (the book list shows it beside the book). */
    public final int iconIndex;
    public final Integer parentType;
    public final String icon;
    private String adminId;

    public AccountBookDraft(String bookId, boolean shared, String name, String color, Integer order,
                            double initialAmount, double currentAmount, int iconIndex, Integer parentType, String icon) {
        this.bookId = bookId;
        this.shared = shared;
        this.name = name;
        this.color = color;
        this.order = order;
        this.initialAmount = initialAmount;
        this.currentAmount = currentAmount;
        this.iconIndex = iconIndex;
        this.parentType = parentType;
        this.icon = icon;
    }

    public void setAdminId(String adminId) {
        this.adminId = adminId;
    }

    /**
     * The book row this entry stands for, with its id, name, look and parent type.
     */
    public AccountBook createAccountBook() {
        AccountBook book = shared ? new ShareBooks(bookId) : new BooksType(bookId);
        book.setName(name);
        book.setColor(color);
        book.setIcon(icon);
        book.setParentType(parentType == null ? 0 : parentType);
        return book;
    }

    @Override
    public int hashCode() {
        return bookId == null ? 0 : bookId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AccountBookDraft && bookId != null && bookId.equals(((AccountBookDraft) obj).bookId);
    }
}

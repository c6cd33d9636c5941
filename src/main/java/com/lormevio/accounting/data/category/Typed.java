/*
 * CategoryGroup reports kind 0 and CategoryItem kind 1 through getKind.
 */
package com.lormevio.accounting.data.category;

public interface Typed {
    int getKind();
    @Override
    public boolean equals(Object obj);
}

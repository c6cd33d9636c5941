package com.lormevio.accounting.data;

import java.util.List;

public class PageData<T> {
    private List<T> list;

    public List<T> getList() {
        return list;
    }
}

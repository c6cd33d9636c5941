package com.lormevio.accounting.ui.recyclerview;

/**
 * Thin grey divider after each row (see {@link SpaceItemDecoration}).
 */
public class DividerItemDecoration extends SpaceItemDecoration {
}

package com.lormevio.accounting.data;

import java.io.Serializable;

/**
 * A member as chosen in the report filters; kept serialized in the user's settings.
 */
public class FormMember implements Serializable {

    public String id;
    public boolean checked;
    public String name;
    public int color;

    /**
     * The color is given as hex ARGB digits, such as "ffffa223".
     */
    public FormMember(String id, boolean checked, String name, String color) {
        this.id = id;
        this.checked = checked;
        this.name = name;
        this.color = (int) Long.parseLong(color, 16);
    }
}

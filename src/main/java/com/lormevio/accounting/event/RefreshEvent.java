package com.lormevio.accounting.event;

/**
 * Asks the screens showing reimbursements and accounts to reload; type 1 is a change of the
 * expense projects, 4 one of a project's expenses. It may carry what changed.
 */
public class RefreshEvent {
    public final int type;
    public final Object data;

    public RefreshEvent(int type) {
        // Carries no data; listeners then reload by type alone.
        this(type, null);
    }

    /**
     * data is untyped; listeners read it according to type.
     */
    public RefreshEvent(int type, Object data) {
        this.type = type;
        this.data = data;
    }
}

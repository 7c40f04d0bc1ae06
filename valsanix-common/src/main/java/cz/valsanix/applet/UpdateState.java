/*
 * A fixed set of three update states (inserted, downloaded, ready), each an immutable pair of
 * number and name, compared by number.
 */
package cz.valsanix.applet;

@SuppressWarnings("EqualsAndHashcode")
public class UpdateState {

    private final int m_value;
    private final String m_name;

    public static final UpdateState STATE_INSERTED      = new UpdateState(0, "inserted");
    public static final UpdateState STATE_DOWNLOADED        = new UpdateState(1, "downloaded");
    public static final UpdateState STATE_READY       = new UpdateState(2, "ready");

    protected UpdateState(int value, String name){
        this.m_value = value;
        this.m_name = name;
    }

    public String getName() {
        return this.m_name;
    }

    public int getValue() {
        return this.m_value;
    }

    /**
     * True only for value 2, the ready state.
     */
    public boolean isReady(){
        return this.m_value == UpdateState.STATE_READY.getValue();
    }

    /**
     * Compares numbers only; it overloads rather than overrides Object.equals, so it applies only
     * when the argument's static type is UpdateState.
     */
    public boolean equals(UpdateState cmp) {
        return this.m_value == cmp.getValue();
    }

    @Override
    public String toString() {
        return this.getName();
    }
}

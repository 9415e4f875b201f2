/*
 * Immutable event posted through EventBus: type holds one of the EVENT_ codes below, and title,
 * floor and time carry a payload fixed in the constructor.
 */
package creek.kaishotech.org;

class MessageEvent {
    static final int EVENT_TOP_INFO = 0;
    static final int EVENT_REQ_TOP_INFO = 1;
    static final int EVENT_SQL_FINISHED = 2;
    static final int EVENT_SQL_UPDATED = 3;
    static final int EVENT_MEMO_CHANGED = 4;
    static final int EVENT_WORDS_CHANGED = 5;
    static final int EVENT_TIMER = 6;
    static final int EVENT_CREEK_ACCOUNT_SUCCESS = 9;

    static final long ORIGIN_DATE = 1516348800000L;
    /**
     * Subscribers switch on this value; MemoFragment reloads on EVENT_SQL_UPDATED and
     * EVENT_MEMO_CHANGED.
     */
    public final int type;
    public final String title;
    public final int floor;
    public final long time;

    MessageEvent(int type, String title, int floor, long time){
        this.type = type;
        this.title = title;
        this.floor = floor;
        this.time = time;
    }
}

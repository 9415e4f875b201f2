/*
 * Keeps a TCP link to one of a stored list of peer hosts, downloads a chain of numbered floors
 * (blocks), applies the records inside them to the local database, and uploads queued user items.
 * onStartCommand starts two threads on this same Runnable. The "RX" thread connects,
 * authenticates, reads framed packets and dispatches them by command byte. The "TX" thread ticks
 * about once a second, posts EventBus updates, sends a floor query when SendDelay counts down to
 * zero and resends the pending upload until it is acknowledged. The threads share state only
 * through fields such as running, SendStream, SendDelay, TheTopFloor/TheTopHash and the
 * sql_updated/block_updated flags. Verified floor hashes are buffered in memory and flushed to
 * preferences in batches.
 */
package creek.kaishotech.org;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.sqlite.db.SimpleSQLiteQuery;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements Runnable so one run() body serves both worker threads; run() picks the role from the
 * thread name ("TX" or anything else for receive).
 */
public class PuffService extends Service   implements Runnable {
    private final String TAG = "CreekService";
    /**
     * Command codes compared with byte 6 of each received 8-byte header and passed to makeHeader
     * for outgoing packets; values from 0x80 up need a cast because Java bytes are signed.
     */
    private final byte CLIENT_DATA              = 0x00;
    private final byte USER_REQ_NEXT_FLOOR      = (byte)0x80;
    private final byte USER_NEXT_FLOOR_SUCCESS  = (byte)0x90;
    private final byte USER_NEXT_FLOOR_PREGNANT = (byte)0x91;
    private final byte USER_WRONG_FLOOR         = (byte)0x92;
    private final byte USER_AUTH                = (byte)0x93;
    private final byte USER_REQ_AUTH            = (byte)0x94;
    private final byte USER_DATA                = (byte)0x95;
    private final byte USER_ACK_OK              = (byte)0x96;
    private final byte USER_ACK_ERR             = (byte)0x97;
    private final byte USER_REQ_CACHED_DATA     = (byte)0x98;
    private final byte USER_CACHED_DATA         = (byte)0x99;
    private final byte USER_PEER_LIST           = (byte)0x9a;

    /**
     * Further command codes that also arrive in header byte 6; CMD_CRREK_ACOUNT_ID carries an
     * account id string in its payload.
     */
    private final byte CMD_EMPTY                = (byte)0x46;
    private final byte CMD_CRREK_ACOUNT_ID      = (byte)0x47;

    /**
     * Set together by parseHost from a "host:port" entry just before each connection attempt.
     */
    private int hostPort;
    private String hostAddress;
    /**
     * Resolved address of the current peer, read by both threads to build the masked address shown
     * in EVENT_TOP_INFO.
     */
    private InetAddress dstAddr;
    /**
     * Shared stop flag for both threads; cleared by a start intent without "working", by
     * onDestroy, by the idle timeout, by an account change or an emptied database, and after a new
     * account id is saved.
     */
    private volatile boolean running;
    /**
     * Counted in TX ticks of roughly one second, so 180 gives about three minutes between periodic
     * floor queries.
     */
    private final int QUERY_PERIOD = 180;
    /**
     * Passing 0 to queryNext sends the query at once instead of only rescheduling it.
     */
    private final int QUERY_IMMEDIATELY = 0;
    /**
     * Number of worker threads still inside their loops; onStartCommand refuses to start new
     * threads until this drops to zero, so two RX loops never share the fields.
     */
    private volatile int taskCount = 0;
    /**
     * Runs the delayed retries of onStartCommand on the main thread instead of blocking it.
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    private Thread ReceiveThread;
    private Thread SendThread;
    /**
     * Countdown in TX ticks until the next floor query; queryNext either sets it directly or, at
     * zero, sends and resets it to QUERY_PERIOD.
     */
    private int SendDelay = 200;
    /**
     * Output stream of the current socket, assigned by the RX thread after connecting; the TX
     * thread does nothing on a tick while it is null.
     */
    private OutputStream SendStream;
    /**
     * TheTopFloor is the highest floor applied locally, TheTopHash its 32-byte hash (expected as
     * the parent of the next floor), and TheTopTime its time in milliseconds.
     */
    private int TheTopFloor = 0;
    private byte[] TheTopHash;
    private long TheTopTime = 0;

    /**
     * The upload item currently in flight; it stays set, and is resent, until an ACK packet makes
     * deleteLastUploadData clear it.
     */
    private byte[] lastUserData;
    private long   lastUserDataID;
    /**
     * TX ticks left before lastUserData is written again; pickupData sets it to 0 for a new item
     * so the first send is immediate, later sends are 15 ticks apart.
     */
    private int    lastUserDataDelay;

    /**
     * Fixed-size buffer of log rows; gatherRecords commits as soon as all 16384 slots are filled.
     */
    private DLog[] recordList;
    private int    recordListCount;
    private final int RECORD_LIST_SIZE = 16384;
    /**
     * Keeps updateThread from running twice at once.
     */
    private boolean update_running = false;

    /**
     * Set by database writers and polled by the TX thread, which clears it and posts
     * EVENT_SQL_UPDATED; block_updated likewise triggers EVENT_TOP_INFO.
     */
    private boolean sql_updated = false;
    private boolean block_updated = false;

    /**
     * Earliest wall-clock time in ms at which commitWhenNeeded may commit again; setting it to 0
     * forces the next call to commit.
     */
    private long nextSubmit = 0;

    /**
     * Pending floor hashes and their floor numbers, appended by saveFloorHashCache and written to
     * preferences by saveFloorHashReal; CachedHashCount is the number of filled slots.
     */
    private final byte[][] CachedHash = new byte[32768][32];
    private final int[]    CachedFloor = new int[32768];
    private int CachedHashCount = 0;
    private int CachedTopFloor  = 0;
    private long CachedTopTime  = 0;

    public PuffService() {
    }

    /**
     * Returns no binder, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts both worker threads when the intent carries "working"=true and no earlier pair is
     * still alive; any other intent just asks the threads to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or "working"=false clears running; both loops notice it and leave on their
        // own, so nothing is joined here.
        if (intent == null || !intent.getBooleanExtra("working", false)) {
            running = false;
            return super.onStartCommand(intent, flags, startId);
        } else {
            // A duplicate start while the threads run is ignored.
            if (running) {
                return START_REDELIVER_INTENT;
            }

            if (taskCount > 0) { // asked again in a second, so the main thread never waits here
                Log.v(TAG, "waiting thread to close...");
                // Re-posts the very same call one second later, repeating until taskCount reaches
                // zero or a stop request clears the way.
                retryHandler.postDelayed(() -> onStartCommand(intent, flags, startId), 1000);
                return START_REDELIVER_INTENT;
            }

            // running must be true before the threads start, because both loops exit as soon as
            // they see it false.
            running = true;
            // Clearing the stream makes the new TX thread idle until the new RX thread has
            // connected.
            SendStream = null;
            // The names "RX" and "TX" select the thread role inside run(), so they must not change
            // independently.
            ReceiveThread = new Thread(this, "RX");
            ReceiveThread.start();
            SendThread = new Thread(this, "TX");
            SendThread.start();
        }

        // If we get killed, after returning from here, restart
        return START_REDELIVER_INTENT;
    }

    /**
     * Sends one USER_AUTH packet whose payload is the password bytes derived from the stored
     * account; returns false without sending when checkPassword gives null or the account has
     * changed. A failed write is only logged, so true means the send was attempted.
     */
    private boolean sendAuth() {
        String acc = GlobeFunc.readAccount(this);
        byte[] PP = GlobeFunc.checkPassword(acc);
        if (PP == null) {
            Log.w(TAG, "send auth() ERROR account");
            return false;
        }

        // After an account change no auth goes out; the RX loop then stops at its next read
        // timeout because it checks isAccountChanged there too.
        if (MyPref.isAccountChanged(this)) {
            Log.w(TAG, "account changed, do not send auth");
            return false;
        }

        // Every outgoing packet is an 8-byte header from makeHeader followed by the payload,
        // joined into one array so it is written with a single call.
        byte[] DH = new byte[8];
        GlobeFunc.makeHeader(DH, PP, USER_AUTH);
        byte[] raw = GlobeFunc.combineByteArray(DH, PP);
        Log.v(TAG, "send auth");
        try {
            SendStream.write(raw);
            SendStream.flush();
        } catch (Exception e) {
            Log.e(TAG, "Send stream exception in send auth");
        }

        return true;
    }

    /**
     * Asks the peer for cached data with an empty payload; the answer arrives as USER_CACHED_DATA
     * and is parsed in run().
     */
    private void sendReqCached() {
        byte[] DH = new byte[8];
        byte[] PP = new byte[0];
        GlobeFunc.makeHeader(DH, PP, USER_REQ_CACHED_DATA);
        byte[] raw = GlobeFunc.combineByteArray(DH, PP);
        Log.v(TAG, "send req cached " + GlobeFunc.byteArrayToHexString(raw, 0, raw.length));
        try {
            SendStream.write(raw);
            SendStream.flush();
        } catch (Exception e) {
            Log.e(TAG, "Send stream exception in send req cached");
        }
    }

    /**
     * With loadLen > 0 only reschedules: the next query goes out after loadLen TX ticks (1 means
     * the next tick). With 0 it resets SendDelay to QUERY_PERIOD and sends USER_REQ_NEXT_FLOOR,
     * whose 36-byte payload is the current top hash followed by the top floor number big-endian.
     * Example: TheTopFloor 258 gives payload bytes 32..35 = 00 00 01 02. It is called from both
     * threads.
     */
    private void queryNext(int loadLen) {
        if (loadLen > 0) {
            SendDelay = loadLen;
            return;
        }

        SendDelay = QUERY_PERIOD;

        // Reloads TheTopHash (and TheTopTime) from preferences for the current floor, so the
        // floor's hash must already have been flushed by saveFloorHashReal or the default string
        // in readFloorHash is used.
        readFloorHash(TheTopFloor);
        byte[] PP = new byte[32+4];
        System.arraycopy(TheTopHash, 0, PP, 0, 32);
        PP[32] = (byte)(TheTopFloor >> 24);
        PP[33] = (byte)(TheTopFloor >> 16);
        PP[34] = (byte)(TheTopFloor >> 8);
        PP[35] = (byte)(TheTopFloor);

        byte[] DH = new byte[8];
        GlobeFunc.makeHeader(DH, PP, USER_REQ_NEXT_FLOOR);
        byte[] raw = GlobeFunc.combineByteArray(DH, PP);
        Log.v(TAG, "query " +  GlobeFunc.byteArrayToHexString(raw, 0, raw.length));

        try {
            SendStream.write(raw);
            SendStream.flush();
        } catch (Exception e) {
            Log.e(TAG, "Send stream exception");
        }
    }

    /**
     * Appends one row to recordList and commits once the buffer is full, so recordListCount never
     * reaches past RECORD_LIST_SIZE.
     */
    private void gatherRecords(DLog x) {
        recordList[recordListCount++] = x;
        if (recordListCount >= RECORD_LIST_SIZE) {
            commitRecords();
        }
    }

    /**
     * Throttles commits to at most one per second. Example: a commit at t=5000 ms sets nextSubmit
     * to 6000; a call at 5500 does nothing, one at 6001 commits again. Nothing happens while
     * recordListCount is 0.
     */
    private void commitWhenNeeded() {
        if (recordListCount > 0) {
            long ltime = System.currentTimeMillis();
            if (ltime > nextSubmit) {
                nextSubmit = ltime + 1000;
                commitRecords();
            }
        }
    }

    /**
     * Resets the buffered count and raises sql_updated so the TX thread tells listeners the data
     * changed.
     */
    private void commitRecords() {
        if (recordListCount > 0) {
            MyData.getDB(getApplicationContext());
            recordListCount = 0;
            sql_updated = true;
        }
    }

    /**
     * Parses a "target=value" setting and stores value as privilege_level only for this terminal
     * and only when rxTime is newer than the stored privilege_time, so older messages cannot
     * override newer ones. Example: "5=2" with terminal_id 5, stored time 1000 and rxTime 2000
     * saves level 2 and time 2000. A target of Integer.MAX_VALUE means this terminal and ignores
     * the stored time.
     */
    private void setPrivilegeLevel(long rxTime, String setting) {
        int equ = setting.indexOf('=');
        // equ > 0 requires at least one character before '='; a setting without '=' or starting
        // with it is ignored.
        if (equ > 0) {
            int target = 0;
            int value = 0;
            try {
                target = Integer.parseInt(setting.substring(0, equ));
                value  = Integer.parseInt(setting.substring(equ + 1));
            } catch (NumberFormatException nfe) {
                Log.v(TAG, "dfk.wmer,we");
            }

            int terminal = MyPref.get(this, "terminal_id", 0);
            long stamp   = MyPref.get(this, "privilege_time", 0L);

            if (target == Integer.MAX_VALUE) {
                target = terminal;
                stamp  = 0;
            }

            if ((terminal == target) && (rxTime > stamp)) {
                MyPref.put(this, "privilege_level", value);
                MyPref.put(this, "privilege_time", rxTime);
            }
        }
    }

    /**
     * Handles one atom item of a non-user packet; atomType 0x82 carries a "host:port" text that is
     * added to the peer host table. Types 0x01 and 0x02 need at least 12 bytes, and unknown types
     * are ignored.
     */
    private void processAtomData(long rxTime, int atomType, byte[] data, int start, int length) {
        switch (atomType) {
            case 0x01: {
                if (length < 12) { break; }
                int terminal_id =   ByteBuffer.wrap(data, start, 4).getInt();
                long terminal_time =   ByteBuffer.wrap(data, start + 4 , 8).getLong();
            }
            break;
            case 0x02: {
                if (length < 12) { break; }
                int terminal_id =   ByteBuffer.wrap(data, start, 4).getInt();
                long terminal_time =   ByteBuffer.wrap(data, start + 4 , 8).getLong();
            }
            break;
            case 0x82:
                // Decodes with the platform default charset.
                String peer = new String(Arrays.copyOfRange(data, start, start+length));
                pigInsertHost(peer);
                break;
        }
    }

    /**
     * Writes a name row for uid with all four stamps set to the message time, then calls
     * updateName with the same name and stamp, and raises sql_updated for the UI.
     */
    private void doChangeName(int uid, String name, long stamp) {
        MyDatabase mdb = MyData.getDB(getApplicationContext());
        DName dname = new DName();
        dname.id = uid;
        dname.name = name;
        dname.stamp = stamp;
        dname.stampRX = stamp;
        dname.stampTX = stamp;
        dname.stampRXTX = stamp;

        mdb.dNameDao().insert(dname);
        mdb.dNameDao().updateName(uid, name, stamp);
        sql_updated = true;
    }

    /**
     * Records one transfer as two mirrored log rows: one at position tx with count -value and
     * target rx, stamped time, and one at position rx with count +value and target tx, stamped
     * time+1. Example: rx 10000, tx 40000, value 500 gives -500 under 40000 and +500 under 10000.
     * Both inserts and the stamp updates are grouped in one runInTransaction call.
     */
    private void doTransfer(final int rx, final int tx, final int money_id, int value, final String note, final long time) {
        Log.v(TAG, String.format("doTransfer %d %d %d %d %s", rx,tx,money_id,value,note));
        final DLog tx_log = new DLog();
        tx_log.position = rx;
        tx_log.thing = money_id;
        tx_log.count = value;
        tx_log.note = note;
        tx_log.stamp = time + 1;
        tx_log.target = tx;

        final DLog rx_log = new DLog();
        rx_log.position = tx;
        rx_log.thing = money_id;
        rx_log.count = -value;
        rx_log.note = note;
        rx_log.stamp = time;
        rx_log.target = rx;

        final MyDatabase mdb = MyData.getDB(getApplicationContext());
        // The anonymous Runnable uses the final locals captured above, which is why they are
        // declared final.
        mdb.runInTransaction(new Runnable() {
            @Override
            public void run() {
                mdb.dLogDao().insert(rx_log);
                mdb.dLogDao().insert(tx_log);
                mdb.dNameDao().updateRXstamp(rx, time);
                mdb.dNameDao().updateTXstamp(tx, time);
                mdb.dMoneyDao().updateTimeAccess(money_id, time);
                sql_updated = true;
            }
        });
    }

    /**
     * Each user item starts with 16 bytes: an 8-byte sender uid and an 8-byte timestamp, both
     * big-endian as ByteBuffer reads by default. The remaining bytes are interpreted by the low 8
     * bits of rCommand; items shorter than 16 bytes are dropped.
     */
    private void processUserMessage(long destCID, int rCommand, byte[] data, int start, int length) {
        if (length < 16) { return; }
        long from_uid =   ByteBuffer.wrap(data, start, 8).getLong();
        long rxTime   =   ByteBuffer.wrap(data, start + 8, 8).getLong();

        start += 16;
        length -= 16;
        switch (rCommand & 0x0ff) {
            case 0x84: // b10000100
                if (length < 8) { Log.v(TAG, "7394287493"); return; }

                MyDatabase mdb = MyData.getDB(getApplicationContext());
                // Reads whole 8-byte (int id, float rate) pairs only; with 20 payload bytes two
                // pairs are applied and the last 4 bytes are ignored.
                for (int i = start; i + 8 <= start+length; i += 8) {
                    int    rxMoneyID =   ByteBuffer.wrap(data, i, 4).getInt();
                    float  rxValue   =   ByteBuffer.wrap(data, i+4, 4).getFloat();
                    mdb.dMoneyDao().updateRate(rxMoneyID, rxValue, rxTime);
                }
                break;
            case 0x91: {// b10010001
                // The same cutoff test on rxTime recurs for names and transfer notes: texts
                // stamped at or after it are decrypted with the stored account, earlier ones are
                // kept as received.
                String text = new String(Arrays.copyOfRange(data, start, start+length));
                Log.v(TAG, "set memo=" + text);
                // save memo and timestamp

                String memo = (rxTime >= 1583974800000L) ? MyEncrypt.decrypt(text, GlobeFunc.readAccount(this)) : text;
                // The memo is stored under the sender uid with the message time.
                saveMemo(from_uid, rxTime, memo);
            }
                break;
            case 0x94: {
                String setting = new String(Arrays.copyOfRange(data, start, start+length));
                Log.v(TAG, setting);
                setPrivilegeLevel(rxTime, setting);
            }
            break;
            case 0x87: { // b10000111
                // edit name
                if (length > 0) {
                    String rst = new String(Arrays.copyOfRange(data, start, start + length));
                    Log.v(TAG, String.format("edit name %d ----- %s", (int) from_uid, rst));
                    // The cast keeps only the low 32 bits of the 64-bit sender id.
                    doChangeName((int) from_uid, (rxTime >= 1583974800000L) ? MyEncrypt.decrypt(rst, GlobeFunc.readAccount(this)) : rst, rxTime);
                } else {
                    Log.v(TAG, "too short eijd33");
                }
            }
            break;
            case 0x88: { // b10001000
                // transfer money
                if (length >= 16) {
                    int whose   =   ByteBuffer.wrap(data, start, 4).getInt();
                    int dst_id  =   ByteBuffer.wrap(data, start + 4, 4).getInt();
                    int money_id =   ByteBuffer.wrap(data, start + 8, 4).getInt();
                    int mm      =   ByteBuffer.wrap(data, start + 12, 4).getInt();
                    String text = new String(Arrays.copyOfRange(data, start+16, start + length));
                    String note = (rxTime >= 1583974800000L) ? MyEncrypt.decrypt(text, GlobeFunc.readAccount(this)) : text;
                    doTransfer(whose, dst_id, money_id, mm, note, rxTime);
                } else {
                    Log.v(TAG, "too short kkjfkdsljf");
                }
            }
            break;
            default: {
                String str = new String(Arrays.copyOfRange(data, start, start+length));
                Log.v(TAG, String.format("UNKNOW USER MESSAGE:%x %s", rCommand, str));
            }
            break;
        }
    }

    /**
     * Inserts a memo row and then calls updateMemo with the same uid, time and content, and
     * finally posts EVENT_MEMO_CHANGED so subscribers reload; the post happens on the RX thread.
     */
    private void saveMemo(long stampIndex, long mTime,  String content) {
        //update database
        final MyDatabase mdb = MyData.getDB(getApplicationContext());
        DMemo mmo = new DMemo();
        mmo.uid = stampIndex;
        mmo.stamp = mTime;
        mmo.content = content;
        mdb.dMemoDao().insert(mmo);
        mdb.dMemoDao().updateMemo(stampIndex, mTime, content);

        MessageEvent event = new MessageEvent(MessageEvent.EVENT_MEMO_CHANGED, "", 0, 0);
        EventBus.getDefault().post(event);
    }

    /**
     * Parses one client record: an 8-byte id, then a run of items, each a length byte, a command
     * byte and that many payload bytes. When the id is 112 a second 8-byte id follows and items go
     * to processUserMessage, otherwise they go to processAtomData with the first id. Example: id 5
     * then 03 82 'a' 'b' 'c' with limit 13 handles one 0x82 item and stops at idx 13.
     */
    private void processClientData(byte[] data, int start, int limit) {
        // limit is clamped to the array so a length byte that claims too much cannot read past the
        // data.
        limit = Math.min(limit, data.length);
        if (start < 0 || limit - start < 8) { return; }
        long destCID = ByteBuffer.wrap(data, start, 8).getLong();

        start += 8;
        if ( destCID == 112L ) {
            if (limit - start < 8) { return; }
            destCID = ByteBuffer.wrap(data, start, 8).getLong();
            start += 8;

            for (int idx = start; idx < limit; ) {
                // A trailing single byte cannot hold an item header, so parsing ends there.
                if (idx + 2 > limit) {
                    return;
                }
                int itemLength = data[idx] & 0x0ff;
                int rCommand   = data[idx + 1] & 0x0ff;
                if (itemLength > 0) {
                    // An item that would run past limit ends parsing; items before it have already
                    // been applied.
                    if (idx + itemLength + 2 > limit) {
                        return; // normal exit
                    }

                    processUserMessage(destCID, rCommand, data, idx + 2, itemLength);
                } else {
                    Log.v(TAG, "length=0 direa");
                }
                idx += itemLength + 2;
            }
        } else {
            for (int idx = start; idx < limit; ) {
                if (idx + 2 > limit) {
                    return;
                }
                int itemLength = data[idx] & 0x0ff;
                int rCommand   = data[idx + 1] & 0x0ff;
                if (itemLength > 0) {
                    if (idx + itemLength + 2 > limit) {
                        return; // normal exit
                    }

                    processAtomData(destCID, rCommand, data, idx+2, itemLength);
                } else {
                    Log.v(TAG, String.format("zzze length=%d type=%x", itemLength, rCommand));
                }
                idx += itemLength + 2;
            }
        }
    }


    /**
     * Reads the whole stream as text with the default charset, ending every line with "\n" even
     * when the source's last line had none; on an IOException the text read so far is returned.
     * The reader is closed in any case.
     */
    private String readStream(InputStream is) {
        StringBuffer sb = new StringBuffer();
        BufferedReader br = null;
        String line;
        try {
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Checks for an app update at most once per 24 hours by fetching a text file over HTTP port
     * 8080 from the current peer; the first line is parsed as the version number and the rest
     * stored as info. It runs synchronously on the RX thread, so reading from the peer pauses
     * during the fetch.
     */
    private void updateThread(String hostAddr) {
        if (update_running) { return; }

        update_running = true;
        long lastCheckTime = MyPref.get(this, "LastCheckUpdate", 0L);
        long ltime = System.currentTimeMillis();
        // 1000*3600*24 is 86,400,000 ms, which still fits in an int; the empty branch means "due",
        // the else branch returns early.
        if ((ltime - lastCheckTime) > (1000*3600*24)) {
        } else {
            update_running = false;
            return;
        }

        Log.v(TAG, "update thread start..." +  String.format(Locale.getDefault(), "%s", hostAddr));
        HttpURLConnection urlConnection = null;
        try {
            final String appURL = "http://" + hostAddr + ":8080/";
            final String addr = appURL + "appstore/creek-version.txt";
            Log.v(TAG, "fetching......" + addr);
            urlConnection = (HttpURLConnection) (new URL(addr).openConnection());
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = urlConnection.getInputStream();
                String page = readStream(in);
                Log.v(TAG, "update thread read-----" + page);
                // nl > 0 demands a non-empty first line; a body without a newline leaves
                // LastCheckUpdate unchanged, so the check is retried on the next call.
                int nl = page.indexOf('\n');
                if (nl > 0) {
                    String versionLine = page.substring(0, nl);
                    String info = page.substring(nl + 1);

                    int remoteVersion = 0;
                    try {
                        // An unparseable version line is stored as version 0.
                        remoteVersion = Integer.parseInt(versionLine);
                    } catch (NumberFormatException nfe) {
                        Log.w(TAG, "parseint jdfklsjfa");
                    }

                    Log.v(TAG, String.format(Locale.getDefault(),"RemoteVersion=%d", remoteVersion));
                    // All four values are written in one edit so readers never see a new version
                    // with an old link.
                    MyPref.beginEdit(this);
                    MyPref.put(this, "LastCheckUpdate", System.currentTimeMillis());
                    MyPref.put(this, "LastVersion", remoteVersion);
                    // The link takes the form "<appURL>download-creek.html".
                    MyPref.put(this, "LastLink", String.format(Locale.getDefault(), "%sdownload-%s.html", appURL, "creek"));
                    MyPref.put(this, "LastInfo", info);
                    MyPref.commitEdit();
                } else {
                    Log.v(TAG, "update thread DOES NOT find newline");
                }
            } else {
                Log.v(TAG, "fetch........NOT HTTP_OK");
            }
        } catch (Exception e) {
            Log.v(TAG, "retch.....Exception");
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        Log.v(TAG, "fetch.......exit");
        update_running = false;
    }

    /**
     * Runs the send side once per second: first posts pending UI events (even offline), then waits
     * for a network and a connected stream, counts SendDelay down and queries at zero, and finally
     * (re)sends the in-flight upload item when its own delay expires.
     */
    private void txThread() {
        taskStart();
        while (running) {
            try {
                Thread.sleep(1000);

                if (sql_updated) {
                    sql_updated = false;
                    MessageEvent event = new MessageEvent(MessageEvent.EVENT_SQL_UPDATED, "", 0, 0);
                    EventBus.getDefault().post(event);
                }

                if (block_updated) {
                    block_updated = false;
                    // Masks the middle of the peer address: d1 is the first dot and d3 the third,
                    // so "a.b.c.d" becomes "a.*.*.d". Without a third dot the first and last colon
                    // are used instead, hiding everything between them.
                    String stringName = dstAddr.getHostAddress();
                    int d1 = stringName.indexOf(".");
                    int d3 = stringName.indexOf(".", stringName.indexOf(".",d1+1) + 1);
                    if (d3 < 0) { d1 = stringName.indexOf(":"); d3 = stringName.lastIndexOf(":"); } // IPv6
                    String maskedAddress = stringName.substring(0,d1) + ".*.*" + stringName.substring(d3);
                    MessageEvent event = new MessageEvent(MessageEvent.EVENT_TOP_INFO, maskedAddress, TheTopFloor, TheTopTime);
                    EventBus.getDefault().post(event);
                }

                if (!isNetworkAvailable()) {
                    Log.v(TAG, "TX thread  waiting network ready");
                    Thread.sleep(5000);
                    continue;
                }

                if (SendStream == null) {
                    continue;
                }

                if (SendDelay > 0) {
                    SendDelay--;
                }

                // When the countdown hits zero, queryNext(0) sends and restarts it at
                // QUERY_PERIOD.
                if (SendDelay == 0) {
                    queryNext(QUERY_IMMEDIATELY);
                }

                byte[] whatSend = pickupData();
                if (whatSend == null) {
                    continue;
                }

                if (lastUserDataDelay > 0) {
                    lastUserDataDelay--;
                }

                // Example: a new item has delay 0, so it is sent now and the delay set to 15; it
                // is then written again only after the counter decrements back to 0, unless an ACK
                // clears lastUserData first.
                if (lastUserDataDelay == 0) {
                    lastUserDataDelay = 15;
                } else {
                    continue;
                }
                Log.v(TAG, "SEND____" + GlobeFunc.byteArrayToHexString(whatSend, 0, whatSend.length));
                try {
                    SendStream.write(whatSend);
                    SendStream.flush();
                } catch (Exception e) {
                    Log.e(TAG, "Send stream exception djkflaiee");
                }
            } catch (Exception e) {
                Log.w(TAG, "KJKJKFD " + e);
            }
        }

        // A null stream (never connected) ends up in this catch as well.
        try {
            SendStream.close();
        } catch (Exception e) {
            Log.w(TAG, "Exception eiiuiieow");
        }

        taskExit();
    }

    /**
     * Reports true when getRecordSum() on the money table returns 0; the RX loop uses it to stop
     * once the tables have been cleared.
     */
    boolean isDatabaseChanged() {
        MyDatabase mdb = MyData.getDB(getApplicationContext());
        return (mdb.dMoneyDao().getRecordSum() == 0);
    }

    /**
     * Seeds the money table with 14 currency rows (ids 90000 to 90013, USD at rate 1) and the name
     * table with 12 default category rows from string resources. One object per table is reused,
     * changing id and fields between inserts. It is called at every RX start after the resync
     * check.
     */
    void initTables() {
        final MyDatabase mdb = MyData.getDB(getApplicationContext());
        DMoney mo = new DMoney();

        mo.id = 90000;
        mo.name = "USD";
        mo.rate = 1;
        mdb.dMoneyDao().insert(mo);

        mo.id = 90001;
        mo.name = "JPY";
        mo.rate = 0.0091f;
        mdb.dMoneyDao().insert(mo);

        mo.id =90002;
        mo.name = "CNY";
        mo.rate = 0.1400f;
        mdb.dMoneyDao().insert(mo);

        mo.id = 90003;
        mo.name = "PHP";
        mo.rate = 0.0200f;
        mdb.dMoneyDao().insert(mo);

        mo.id = 90004;
        mo.name = "AUD";
        mo.rate = 0.6500f;
        mdb.dMoneyDao().insert(mo);

        mo.id = 90005;
        mo.name = "CAD";
        mo.rate = 0.7300f;
        mdb.dMoneyDao().insert(mo);

        mo.id = 90006;
        mo.name = "CHF";
        mo.rate = 1.0700f;
        mdb.dMoneyDao().insert(mo);

        mo.id = 90007;
        mo.name = "EUR";
        mo.rate = 1.1300f;
        mdb.dMoneyDao().insert(mo);

        mo.id = 90008;
        mo.name = "GBP";
        mo.rate = 1.2900f;
        mdb.dMoneyDao().insert(mo);

        mo.id = 90009;
        mo.name = "NZD";
        mo.rate = 0.6100f;
        mdb.dMoneyDao().insert(mo);

        mo.id = 90010;
        mo.name = "TWD";
        mo.rate = 0.0330f;
        mdb.dMoneyDao().insert(mo);

        mo.id = 90011;
        mo.name = "KRW";
        mo.rate = 0.00082f;
        mdb.dMoneyDao().insert(mo);

        mo.id = 90012;
        mo.name = "INR";
        mo.rate = 0.0130f;
        mdb.dMoneyDao().insert(mo);

        mo.id = 90013;
        mo.name = "XXX";
        mo.rate = 1;
        mdb.dMoneyDao().insert(mo);

        DName name = new DName();
        name.id = 80000;
        name.name = getString(R.string.exchange);
        mdb.dNameDao().insert(name);

        name.id = 10000;
        name.name = getString(R.string.food);
        mdb.dNameDao().insert(name);

        name.id++;
        name.name = getString(R.string.communication);
        mdb.dNameDao().insert(name);

        name.id++;
        name.name = getString(R.string.residence);
        mdb.dNameDao().insert(name);

        name.id++;
        name.name = getString(R.string.education);
        mdb.dNameDao().insert(name);

        name.id++;
        name.name = getString(R.string.health);
        mdb.dNameDao().insert(name);

        name.id++;
        name.name = getString(R.string.entertainment);
        mdb.dNameDao().insert(name);

        name.id++;
        name.name = getString(R.string.traffic);
        mdb.dNameDao().insert(name);

        name.id++;
        name.name = getString(R.string.clothing);
        mdb.dNameDao().insert(name);

        name.id = 20000;
        name.name = getString(R.string.salary);
        mdb.dNameDao().insert(name);

        name.id = 30000;
        name.name = getString(R.string.credit_card);
        mdb.dNameDao().insert(name);

        name.id = 40000;
        name.name = getString(R.string.cash);
        mdb.dNameDao().insert(name);
    }

    /**
     * The non-TX thread becomes the receive loop: it prepares local state, then repeatedly picks a
     * host, connects, authenticates and processes packets until running is cleared, reconnecting
     * after errors, end of stream or five minutes of silence.
     */
    @Override
    public void run() {
        if (Thread.currentThread().getName().compareTo("TX") == 0) {
            txThread();
            return;
        }
        ShowNotifyIcon(android.R.drawable.ic_media_pause, "connecting...");

        byte[] DH = new byte[8];
        // A single payload buffer reused for every packet of every connection.
        byte[] DB = new byte[4194560];
        MessageDigest sha256 = null;
        try {
            // Without SHA-256 floors cannot be verified, so the service stops.
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            Log.v(TAG, "ERROR MessageDigest");
            running = false;
        }

        TheTopFloor = MyPref.get(this, "TOP_FLOOR", 0);

        boolean mAccountChanged = MyPref.isAccountChanged(this);

        final MyDatabase mdb = MyData.getDB(getApplicationContext());
        // An empty money table is treated like an account change, forcing the full reset below.
        if (mdb.dMoneyDao().getRecordSum() == 0) {
            mAccountChanged = true;
        }

        // On a requested resync or account change all tables are cleared and compacted, the floor
        // chain restarts at 0 with its stored hash and the origin date, the current account is
        // remembered as old_account and any privilege level is dropped.
        if (checkAndResetResync() || mAccountChanged) {
            mdb.clearAllTables();
            mdb.dVacuumDao().vacuum(new SimpleSQLiteQuery("VACUUM"));

            TheTopFloor = 0;
            readFloorHash(TheTopFloor);
            TheTopTime = MessageEvent.ORIGIN_DATE;
            saveFloorHashCache(TheTopFloor, TheTopHash, TheTopTime);
            saveFloorHashReal();

            MyPref.put(this, "old_account", GlobeFunc.readAccount(this));
            MyPref.remove(this, "privilege_level");
            sql_updated = true;
        }
        // Stored host entries are added to the host table; block_updated lets the TX thread
        // publish the current top floor; initTables then re-seeds the default rows.
        readInputHosts();
        block_updated = true;
        initTables();
        taskStart();
        while (running) {
            commitWhenNeeded();
            if (!isNetworkAvailable()) {
                Log.v(TAG, "waiting network ready");
                try {
                    Thread.sleep(10000);
                } catch (Exception e) {
                    break;
                }
                continue;
            }

            // An empty pick or a malformed entry leads to a 5-second pause and another pick.
            String creekAddrPort = pigPickOneHost();
            if (creekAddrPort.equals("")|| !parseHost(creekAddrPort)) {
                Log.v(TAG, "...wrong Addr and Port");
                try {
                    Thread.sleep(5000);
                } catch (Exception e) {
                    break;
                }
                continue;
            }

            // Only ports whose low byte is zero are used: 8448 is 0x2100 and passes, 8449 is
            // skipped after a 5-second pause.
            if ((hostPort & 0x00ff) != 0) {
                try {
                    Thread.sleep(5000);
                } catch (Exception e) {
                    break;
                }
                continue;
            }

            Socket socket = null;
            InputStream in = null;
            InetSocketAddress sockAddr = null;
            try {
                Log.v(TAG, "try host " + hostAddress);
                // Resolving here refreshes dstAddr for the masked address the TX thread posts.
                dstAddr = InetAddress.getByName(hostAddress);
                block_updated = true;

                socket = new Socket();
                sockAddr = new InetSocketAddress(hostAddress, hostPort);
                // 5-second limits for both connect and each header read.
                socket.setSoTimeout(5000);
                socket.connect(sockAddr, 5000);
                in = socket.getInputStream();
                SendStream = socket.getOutputStream();
            } catch (Exception e) {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception exception) {
                        Log.v(TAG, "input stream fail to close");
                    }
                }
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception exception) {
                        Log.v(TAG, "socket fail to close");
                    }
                }
                Log.v(TAG, "getByName() " + e);
                // When the service was stopped, continue goes straight to the loop test and ends
                // the loop without the 10-second wait.
                if (!running) { continue; }
                try {
                    Thread.sleep(10000);
                } catch (Exception ei) {
                    break;
                }
                continue;
            }

            Log.v(TAG, "connected");

            // After a successful auth the first query goes out on the next TX tick; otherwise the
            // query waits 10 ticks (180/18).
            if (sendAuth()) {
                SendDelay = 1;
            } else {
                SendDelay = QUERY_PERIOD / 18;
            }

            boolean cachedDataRequested = false;
            // The first silence deadline is 100 seconds after connecting; every successful read
            // then extends it to five minutes.
            long last_communication_time = System.currentTimeMillis();
            last_communication_time += 100000; // 100 seconds
            ShowNotifyIcon(R.drawable.ic_app, getResources().getString(R.string.connected));
            block_updated = true;
            while (running) {
                // Stops the whole service once GlobeFunc.last_used_time is more than 300,000 ms
                // (five minutes) in the past.
                if ((GlobeFunc.last_used_time + 300000) < System.currentTimeMillis()) {
                    running = false;
                } // stop after 5 minutes without use

                // Clearing the start byte stops a header left over from an earlier iteration from
                // passing the 0xCC test after a short read.
                DH[0] = 0x00;
                int rc = 0;

                try {
                    socket.setSoTimeout(5000);
                    // read may return fewer than 8 bytes; such headers are discarded by the rc !=
                    // 8 test below.
                    rc = in.read(DH, 0, 8);
                } catch (SocketTimeoutException e) {
                    // On each timeout the loop also stops when the account changed or the database
                    // was emptied, commits buffered work, and leaves for a reconnect once the
                    // silence deadline has passed.
                    if (MyPref.isAccountChanged(this)) {
                        running = false;
                    } else {
                        running = !isDatabaseChanged();
                    }

                    commitWhenNeeded();
                    if (System.currentTimeMillis() > last_communication_time) {
                        break;
                    }
                    continue;
                } catch (IOException e) {
                    Log.v(TAG, "IOEkjkjklkj");
                    try {
                        Thread.sleep(5000);
                    } catch (Exception ei) {
                        break;
                    }
                    break;
                } catch (Exception e) {
                    Log.v(TAG, "Exception iiiii" + e);
                    try {
                        Thread.sleep(5000);
                    } catch (Exception ei) {
                        break;
                    }
                    break;
                }

                // A negative count means the peer closed the stream, so the connection is
                // abandoned.
                if (rc < 0) {
                    Log.v(TAG, String.format(Locale.getDefault(), "read len=%d", rc));
                    break;
                }

                last_communication_time = System.currentTimeMillis() + 300000; // 5 minutes no communication then reconnect
                // A valid header starts with 0xCC and is accepted only for floor-success or
                // cached-data commands, or when byte 1 is 0xDD; other headers are skipped without
                // reading a payload.
                if (DH[0] != (byte) 0xCC) { continue; }

                if (!((DH[6] == USER_NEXT_FLOOR_SUCCESS) || (DH[6] == USER_CACHED_DATA) || (DH[1] == (byte) 0xDD))) {
                    continue;
                }

                if (rc != 8) {
                    Log.v(TAG, "read head size !=8");
                    continue;
                }

                // The CRC-8 over all 8 header bytes, check byte included, must come out 0.
                if (GlobeFunc.crc8(DH, 0, 8) != 0) {
                    Log.v(TAG, "head crc ERROR");
                    continue;
                }

                // Header layout: byte 1 is an extra high length byte for large packets, bytes 2-3
                // a 16-bit payload length, bytes 4-5 the payload CRC-16 and byte 6 the command.
                // Example: a floor reply with bytes 1..3 = 02 01 00 has 2*65536 + 256 = 131,328
                // payload bytes.
                int loadLen =  (DH[1] & 0xff);
                int currentLen = (DH[2] & 0xff) * 256 + (DH[3] & 0xff);
                byte rCommand = DH[6];

                if (rCommand == CLIENT_DATA) {
                    // Client data must be 1 to 255 bytes long.
                    if (currentLen >= 256 || currentLen == 0) {
                        Log.v(TAG, "datalen>256 || datalen==0:" + GlobeFunc.byteArrayToHexString(DH, 0, 8));
                        continue;
                    }
                } else if (rCommand == CMD_CRREK_ACOUNT_ID) {
                    // handled together with its data below
                } else if (rCommand == USER_PEER_LIST) {
                    Log.v(TAG, "USER PEER LIST");
                } else if (rCommand == USER_CACHED_DATA || rCommand == USER_NEXT_FLOOR_SUCCESS) {
                    // the second header byte extends the length of these packets
                    currentLen = loadLen * 65536 + currentLen;
                } else if (rCommand == USER_NEXT_FLOOR_PREGNANT) {
                    Log.v(TAG, "construct on-going, please waiting.");
                    // A floor still being built triggers one request for cached data per
                    // connection and, for installs not from Google Play, the daily update check;
                    // its payload is still read below.
                    if (cachedDataRequested == false) {
                        sendReqCached();
                    }
                    if (!GlobeFunc.installedByGooglePlay(this)) {
                        updateThread(hostAddress);
                    }
                } else if (rCommand == USER_REQ_AUTH) {
                    // The peer asked for auth: answer and query at once, then wait for the next
                    // header.
                    if (sendAuth()) {
                        queryNext(QUERY_IMMEDIATELY);
                    }
                    continue;
                } else if (rCommand == USER_WRONG_FLOOR) {
                    Log.v(TAG, "WRONG FLOOR");
                    // The peer rejected our floor: step back one floor and query again on the next
                    // TX tick, so the chain re-syncs from the previous floor.
                    if (TheTopFloor > 0) {
                        TheTopFloor--;
                        block_updated = true;
                        queryNext(1);
                    }
                    continue;
                } else if (rCommand == CMD_EMPTY) {
                    Log.v(TAG, "Account ID sold out");
                } else if (rCommand == USER_ACK_OK) {
                    Log.v(TAG, "USER_ACK_OK");
                    deleteLastUploadData();
                } else if (rCommand == USER_ACK_ERR) {
                    Log.v(TAG, "USER_ACK_ERR");
                    deleteLastUploadData();
                } else {
                    Log.v(TAG, "xxxhead=" + GlobeFunc.byteArrayToHexString(DH, 0, rc));
                    continue;
                }

                // Reads exactly currentLen payload bytes, each read allowed 10 seconds; any
                // timeout, error or end of stream stops the loop short.
                int  rxLoadSize = 0;
                int  rcx = 0;
                if (currentLen > 0) {
                    int ptr1 = 0;
                    while (ptr1 < currentLen) {
                        try {
                            socket.setSoTimeout(10000);
                            rcx = in.read(DB, ptr1, currentLen - ptr1);
                            if (rcx >= 0) {
                                ptr1 += rcx;
                                continue;
                            }
                            Log.v(TAG, "read len<0 adfsdfdsf");
                        } catch (SocketTimeoutException e) {
                            Log.w(TAG, "read timeout jkljldjsfdfaee");
                        } catch (IOException e) {
                            Log.v(TAG, "IOExxxx");
                        } catch (Exception e) {
                            Log.v(TAG, "Exceptionxxxx" + e);
                            Log.v(TAG, "head=" + GlobeFunc.byteArrayToHexString(DH, 0, rc));
                        }
                        break;
                    }

                    // A short payload leaves the stream out of step with the framing, so the
                    // connection is dropped.
                    if (ptr1 == currentLen) { // PERFECT
                        rxLoadSize = ptr1;
                    } else {
                        Log.v(TAG, "read data size != head data size");
                        break;
                    }

                    // The payload CRC-16 must equal header bytes 4 (high) and 5 (low); a mismatch
                    // discards the packet but keeps the connection.
                    int rxDataCRC = GlobeFunc.crc16(DB, 0, rxLoadSize);
                    byte crc1 = (byte) (rxDataCRC >> 8);
                    byte crc2 = (byte) rxDataCRC;

                    if (crc1 != DH[4] || crc2 != DH[5]) {
                        Log.v(TAG, "data crc " + String.format(Locale.getDefault(),"%02x%02x", crc1, crc2));
                        Log.v(TAG,  "data crc error " + GlobeFunc.byteArrayToHexString(DB, 0, rxLoadSize));
                        continue;
                    }
                    // A floor batch is compressed; each floor has a 256-byte header (floor number
                    // at 0, total length at 4, parent hash at 160..191, time in seconds at 232)
                    // followed by 256-byte records. Example: a floor length of 768 means the
                    // header plus records at offsets 256 and 512.
                    if (rCommand ==  USER_NEXT_FLOOR_SUCCESS) {
                        byte[] original = GlobeFunc.decompressByteArray(DB);
                        int loadLenALL = original.length;

                        Log.v(TAG, String.format(Locale.getDefault(), "received head=%s loadLen=%d dataLenAll=%d", GlobeFunc.byteArrayToHexString(DH, 0, 8), currentLen, loadLenALL));

                        boolean orphanFound = false;
                        long last_block_time = System.currentTimeMillis();
                        for (int idx = 0; idx < loadLenALL; ) {
                            // Pushes the next periodic query QUERY_PERIOD ticks away while floors
                            // are being applied.
                            queryNext(QUERY_PERIOD);

                            if (loadLenALL - idx < 256) {
                                Log.v(TAG, "floor header incomplete");
                                break;
                            }
                            int len_load_exactly = ByteBuffer.wrap(original, idx + 4, 4).getInt();
                            // A stored length of 0 means the floor takes all of the decompressed
                            // batch.
                            if (len_load_exactly == 0) {
                                len_load_exactly = loadLenALL;
                            }
                            if (len_load_exactly < 256 || len_load_exactly > loadLenALL - idx) {
                                Log.v(TAG, "floor length out of range " + len_load_exactly);
                                break;
                            }
                            int rxFloor = ByteBuffer.wrap(original, idx, len_load_exactly).getInt();
                            int rxParentHashStart = idx + 160;
                            int rxParentHashEnd = rxParentHashStart+32;
                            byte[] RH = Arrays.copyOfRange(original, rxParentHashStart, rxParentHashEnd);

                            // Only the next floor number whose parent hash equals TheTopHash is
                            // accepted, except at floor 0 where any parent is. If the number is
                            // right but the parent differs, the chain steps back one floor; either
                            // way a new query is scheduled for the next tick and the rest of the
                            // batch is dropped.
                            if ((rxFloor  != (TheTopFloor + 1)) || !(Arrays.equals(RH, TheTopHash) || (TheTopFloor == 0))) {// orphan
                                if (rxFloor != (TheTopFloor + 1)) {
                                    Log.v(TAG, "WRONG response floor " + String.format(Locale.getDefault(), "rxFloor=%d reqFloor=%d", rxFloor, TheTopFloor + 1));
                                }
                                Log.v(TAG, "rxParent=" + GlobeFunc.byteArrayToHexString(RH, 0, RH.length));

                                if ((rxFloor) == (TheTopFloor + 1)) {
                                    if (TheTopFloor > 0) {
                                        TheTopFloor--;
                                        block_updated = true;
                                    }
                                }

                                queryNext(1);
                                orphanFound = true;
                                break;
                            }

                            // floor hash covers the header from the parent hash to the end of the first 256 bytes
                            byte[] rawHash = sha256.digest(Arrays.copyOfRange(original, rxParentHashStart, idx + 256));

                            long ltime = System.currentTimeMillis();
                            if ((ltime - last_block_time) > 250) {
                                block_updated = true;// refresh progress display at most every 250 ms
                                last_block_time = ltime;
                            }

                            // Record i of the floor starts at idx + 256*(i+1); a record whose 256
                            // bytes would run past the data is not parsed.
                            for (int idt = idx+256; idt < (idx+len_load_exactly); idt += 256) {// skip the 256-byte floor header
                                if (idt + 255 >= loadLenALL) {
                                    break;
                                }
                                // The last byte of each 256-byte record gives how many of its
                                // bytes are used; a value of 40 parses bytes idt to idt+40.
                                processClientData(original, idt, idt + (original[idt+255] & 0x0ff));
                            }

                            // Resetting nextSubmit forces a commit after every floor, so stored
                            // records never lag behind the floor counter.
                            nextSubmit = 0;
                            commitWhenNeeded();

                            TheTopFloor++;
                            // The header time is in seconds and is kept in milliseconds.
                            TheTopTime = ByteBuffer.wrap(original, idx + 232, 8).getLong()*1000;
                            TheTopHash = rawHash;
                            // The hash is queued in memory here and reaches preferences when
                            // saveFloorHashReal runs after the batch.
                            saveFloorHashCache(TheTopFloor, rawHash, TheTopTime);

                            idx += len_load_exactly;
                        }
                        saveFloorHashReal();
                        block_updated = true;
                        // Without an orphan the next floor is requested at once, from this RX
                        // thread.
                        if (!orphanFound) {
                            queryNext(QUERY_IMMEDIATELY);
                        }
                    } else if (rCommand == CMD_CRREK_ACOUNT_ID) {
                        // A new account id ends the pending upload, is stored as the purchase
                        // token, and when saveAccount succeeds the service stops and the UI is
                        // told via EVENT_CREEK_ACCOUNT_SUCCESS.
                        Log.v(TAG, "CREEK ACOUNT ID OK");
                        deleteLastUploadData();
                        byte[] RH = Arrays.copyOfRange(DB, 0, rxLoadSize);
                        String accountID = new String(RH);
                        MyPref.put(this, GlobeFunc.purchaseToken, accountID);
                        if (GlobeFunc.saveAccount(this, accountID)) {
                            running = false;// must be end, account changed
                            MessageEvent event = new MessageEvent(MessageEvent.EVENT_CREEK_ACCOUNT_SUCCESS, accountID, 0, 0);
                            EventBus.getDefault().post(event);
                        }
                    } else if (rCommand == USER_CACHED_DATA) {
                        byte[] original = GlobeFunc.decompressByteArray(DB);
                        int loadLenALL = original.length;
                        Log.v(TAG, String.format(Locale.getDefault(), "cached data size=%d", loadLenALL));

                        // Cached data is a plain run of 256-byte records in the same record format
                        // as inside floors, with no floor headers.
                        for (int idx = 0; idx + 256 <= loadLenALL; idx += 256) {
                            processClientData(original, idx, idx + (original[idx + 255] & 0x0ff));
                        }

                        // Marks the cache as received so later "construct on-going" replies on
                        // this connection do not ask for it again.
                        cachedDataRequested = true;
                    } else if (rCommand == USER_ACK_OK) {
                        // deleteLastUploadData already ran when the header was handled; this
                        // second call finds lastUserData null and does nothing.
                        deleteLastUploadData();
                    } else if (rCommand == USER_ACK_ERR) {
                        deleteLastUploadData();
                        byte[] RH = Arrays.copyOfRange(DB, 0, rxLoadSize);
                        Log.v(TAG, "USER_ACK_ERR---" + new String(RH));
                    } else if (rCommand == USER_PEER_LIST) {
                        byte[] RH = Arrays.copyOfRange(DB, 0, rxLoadSize);
                        String remote = new String(RH);
                        Log.v(TAG, "USER PEER LIST---" + remote);
                        // The peer list is newline-separated "host:port" text; entries of 6
                        // characters or fewer are skipped.
                        String[] hosts = remote.split("\n");
                        for (String item : hosts) {
                            if (item.length() <= 6) { continue; }
                            pigInsertHost(item);
                        }
                    } else if (rCommand == CLIENT_DATA) {
                        // Payloads shorter than 18 bytes are too short for an id and a user item
                        // header, so they are dropped.
                        if (rxLoadSize < 18) {
                            Log.v(TAG, "dataLen<18");
                        } else {
                            processClientData(DB, 0, rxLoadSize);
                            commitWhenNeeded();
                        }
                    } else if (rCommand == USER_NEXT_FLOOR_PREGNANT) {
                        // The "on-going" payload is parsed as client data, and the masked peer
                        // address is published with the current time instead of the top floor
                        // time.
                        processClientData(DB, 0, rxLoadSize);
                        String stringName = dstAddr.getHostAddress();
                        if (stringName != null) {
                            int d1 = stringName.indexOf(".");
                            int d3 = stringName.indexOf(".", stringName.indexOf(".",d1+1) + 1);
                            if (d3 < 0) { d1 = stringName.indexOf(":"); d3 = stringName.lastIndexOf(":"); } // IPv6
                            String maskedAddress = stringName.substring(0,d1) + ".*.*" + stringName.substring(d3);
                            MessageEvent event = new MessageEvent(MessageEvent.EVENT_TOP_INFO, maskedAddress, TheTopFloor, System.currentTimeMillis());
                            EventBus.getDefault().post(event);
                        }
                    }
                }
            }

            // Reached after any break from the inner loop: both ends are closed and the next
            // iteration picks a host again.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Log.v(TAG, "input2 stream fail to close");
                }
            }

            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    Log.v(TAG, "socket2 fail to close");
                }
            }

            ShowNotifyIcon(android.R.drawable.ic_media_pause, getResources().getString(R.string.connecting));
        }//while(running)

        // Final commit of buffered records, then the thread count drops so a later start can
        // proceed, and the foreground notification is removed.
        commitWhenNeeded();
        running = false;
        taskExit();
        stopForeground(true);
        ((NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * A UI request for top info raises block_updated, so the TX thread posts EVENT_TOP_INFO on its
     * next tick.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.type == MessageEvent.EVENT_REQ_TOP_INFO) {
            block_updated = true;
        }
    }

    /**
     * Synchronized so the two threads' increments and decrements of the shared counter are not
     * lost.
     */
    private synchronized void taskStart() {
        taskCount++;
        Log.v(TAG, "Enter thread " + Thread.currentThread().getName());
    }

    private synchronized void taskExit() {
        taskCount--;
        Log.v(TAG, "Exit thread " + Thread.currentThread().getName());
    }


    /**
     * Drops the in-flight upload row by its uid, restores the "connected" notification once the
     * upload queue is empty, and clears lastUserData so pickupData fetches the next item. Does
     * nothing when no upload is pending.
     */
    void deleteLastUploadData() {
        if (lastUserData != null) {
            MyDatabase mdb = MyData.getDB(getApplicationContext());
            DUpload duo = new DUpload();
            duo.uid = lastUserDataID;
            mdb.uploadBufferDao().delete(duo);
            if (mdb.uploadBufferDao().getSum() == 0) {
                ShowNotifyIcon(R.drawable.ic_app, getString(R.string.connected));
            }
            lastUserData = null;
        }
    }

    @Override
    public void onCreate() {
        // The buffer and the saved chain position are set up before any worker thread can use
        // them.
        recordList = new DLog[RECORD_LIST_SIZE];
        EventBus.getDefault().register(this);
        TheTopFloor = MyPref.get(this, "TOP_FLOOR", 0);
        readFloorHash(TheTopFloor);
    }

    /**
     * Clears running and interrupts both threads to wake their sleeps; a blocking socket read does
     * not react to interrupt, so the RX thread only notices at its next read timeout.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        retryHandler.removeCallbacksAndMessages(null);
        running = false;
        if (SendThread != null) {
            SendThread.interrupt();
        }

        if (ReceiveThread != null) {
            ReceiveThread.interrupt();
        }
    }

    /**
     * Shows or replaces the single notification (id 1) and keeps the service in the foreground
     * with it. The channel id includes the title, so each distinct title gets its own
     * low-importance channel.
     */
    private void ShowNotifyIcon(int ic_id, String title) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        String id_tag = "CREEK-" + title;
        NotificationChannel notificationChannel = new NotificationChannel(id_tag, "CREEK_NOTIFY", NotificationManager.IMPORTANCE_LOW);
        NotificationCompat.Builder notification_builder = new NotificationCompat.Builder(PuffService.this, id_tag)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setSmallIcon(ic_id);

        NotificationManager nm = ((NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE));
        nm.createNotificationChannel(notificationChannel);
        nm.notify(1, notification_builder.build());
        startForeground(1, notification_builder.build());
    }

    /**
     * Accepts text of more than 6 characters with a colon after position 0; the host is the part
     * before the first colon and the port the rest. Example: "ab:8448" gives host "ab", port 8448,
     * while "h:8448" is too short. Extra colons make the port parse fail, and a zero or unparsable
     * port is rejected.
     */
    private boolean parseHost(String str) {
        if (str.length() <= 6) { return  false; }
        int c1 = str.indexOf(":");
        if (c1 <= 0) { return false; }
        String host = str.substring(0, c1);

        c1++;
        int p1 = 0;
        try {
            p1 = Integer.parseUnsignedInt(str.substring(c1));
        } catch (NumberFormatException nfe) {
            Log.w(TAG, "NumberFormatExc jkdlsjf");
        }

        if (host.equals("") || (p1 <= 0)) {
            return false;
        } else {
            hostAddress = host;
            hostPort = p1;
        }
        return true;
    }

    /**
     * Returns the in-flight item if one exists, otherwise takes one row from the upload buffer,
     * makes it the in-flight item with delay 0 and switches the notification to "uploading";
     * returns null when nothing is queued.
     */
    private byte[] pickupData() {
        if (lastUserData != null) {
            return lastUserData;
        }

        MyDatabase mdb = MyData.getDB(getApplicationContext());

        DUpload duo = mdb.uploadBufferDao().pickOneItem();
        if (duo == null) {
            return null;
        }

        ShowNotifyIcon(android.R.drawable.stat_sys_upload, getString(R.string.uploading));
        lastUserDataDelay = 0;
        lastUserData = duo.content;
        lastUserDataID = duo.uid;
        return lastUserData;
    }

    /**
     * The "hosts_input" preference holds one host per line; lines of 6 characters or fewer are
     * skipped.
     */
    private void readInputHosts() {
        String inputHosts = MyPref.get(this, "hosts_input", "");
        String[] hosts = inputHosts.split("\n");
        for (String item : hosts) {
            if (item.length() <= 6) { continue; }
            pigInsertHost(item);
        }
    }

    /**
     * The resync flag is one-shot: it is cleared as soon as it is read as true.
     */
    private boolean checkAndResetResync() {
        boolean resync = MyPref.get(this, "resync", false);
        if (resync == true) {
            MyPref.put(this, "resync", false);
            Log.e(TAG, "USER SET RESYNC");
        }
        return resync;
    }

    /**
     * Records a new top floor and queues its hash, flushing to preferences once all 32768 slots
     * are used so the arrays never overflow.
     */
    private void saveFloorHashCache(int topFloor, byte[] topHash, long time) {
        CachedTopFloor = topFloor;
        CachedTopTime = time;
        CachedFloor[CachedHashCount] = topFloor;
        System.arraycopy(topHash, 0, CachedHash[CachedHashCount], 0, 32);
        CachedHashCount++;
        if (CachedHashCount >= 32768) {
            saveFloorHashReal();
        }
    }

    /**
     * Writes each queued hash as hex under "FLOOR-<n>" and deletes the key 100 floors below, so
     * only the latest 100 floor hashes are kept; e.g. saving FLOOR-250 removes FLOOR-150. The top
     * floor and time are saved in the same edit and the queue is emptied.
     */
    private void saveFloorHashReal() {
        if (CachedHashCount <= 0) { return; }
        MyPref.beginEdit(this);
        for (int index = 0; index < CachedHashCount; index++) {
            int floor = CachedFloor[index];
            MyPref.put(this, String.format(Locale.getDefault(), "FLOOR-%d", floor), GlobeFunc.byteArrayToHexString(CachedHash[index], 0, 32));
            if (floor > 100) {
                MyPref.remove(this, String.format(Locale.getDefault(), "FLOOR-%d", floor - 100));
            }
        }

        MyPref.put(this, "TOP_FLOOR", CachedTopFloor);
        MyPref.put(this, "TOP_TIME_LONG", CachedTopTime);
        MyPref.commitEdit();
        CachedHashCount = 0;
    }

    /**
     * Loads the stored hash for floor into TheTopHash, using the default string when none is
     * stored, and also resets TheTopTime from the single TOP_TIME_LONG key, which is not per
     * floor.
     */
    private void readFloorHash(int floor) {
        String cashFloorHash = MyPref.get(this, String.format(Locale.getDefault(), "FLOOR-%d", floor), "0000000000000000000000000000000000000000000000000000000000000000");
        TheTopHash = GlobeFunc.hexStringToByteArray(cashFloorHash);

        TheTopTime = MyPref.get(this, "TOP_TIME_LONG", MessageEvent.ORIGIN_DATE);
    }

    /**
     * Counts only cellular or Wi-Fi transports as usable; any other active network reports false.
     */
    private boolean isNetworkAvailable() {
        boolean isAvailable = false;

        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            Network network = cm.getActiveNetwork();
            if (null != network) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    isAvailable = true;
                }
            }
        }
        return isAvailable;
    }

    /**
     * Adds a host row stamped now; when insert returns 0 or less, resetHost updates the existing
     * row with the same time. The formatted host list is then saved under "hosts_cached".
     */
    private void pigInsertHost(String hostAndPort) {
        final MyDatabase mdb = MyData.getDB(getApplicationContext());
        DHost dht = new DHost();
        long time = System.currentTimeMillis();

        dht.hostAndPort = hostAndPort;
        dht.stamp = time;
        if (mdb.hostDao().insert(dht) <= 0) {
            mdb.hostDao().resetHost(hostAndPort, time);
        }
        MyPref.put(this, "hosts_cached", pigGetAllHosts());
    }

    /**
     * Picks one host from the table. If it does not contain ":8448" the table is wiped and three
     * default entries are inserted. A host with failureCount of 5 or more is deleted when at least
     * two hosts exist but still returned this once; otherwise its count is increased.
     */
    private String pigPickOneHost() {
        final MyDatabase mdb = MyData.getDB(getApplicationContext());

        DHost host = mdb.hostDao().pickOneHost();

        if ((host != null) && (!host.hostAndPort.contains(":8448"))) {
            mdb.hostDao().deleteAll();
            host = null;
        }

        if (host == null) {
            pigInsertHost("creek-node1.example:8448");
            pigInsertHost("creek-node2.example:8448");
            pigInsertHost("192.168.43.110:8448");
            host = mdb.hostDao().pickOneHost();
        }

        String hostAndPort = "";
        if (host != null) {
            hostAndPort = host.hostAndPort;
            if (host.failureCount >= 5) {
                if (mdb.hostDao().getCount() >= 2) {
                    mdb.hostDao().delete(host);
                }
            } else {
                mdb.hostDao().increaseCount(host.uid);
            }
            MyPref.put(this, "hosts_cached", pigGetAllHosts());
        }

        return hostAndPort;
    }

    /**
     * Builds one line per host: failure count, stamp as a medium date-time in the default locale,
     * and "host:port", each line ending in a newline.
     */
    private String pigGetAllHosts() {
        final MyDatabase mdb = MyData.getDB(getApplicationContext());
        String result = "";
        DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
        Date date = new Date();
        for (DHost item: mdb.hostDao().getAll()) {
            date.setTime(item.stamp);
            result += String.format(Locale.getDefault(), "%d %s  %s\n", item.failureCount, formatter.format(date), item.hostAndPort);
        }
        return result;
    }

}

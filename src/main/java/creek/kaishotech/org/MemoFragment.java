/*
 * Lists the user's memos and lets the user add, edit, search and copy them. Loading always runs on
 * a MemoThread, which queries the Room database, filters and formats the rows, and posts them to
 * MemoViewModel. The LiveData observer set in onCreateView then rebuilds the list adapter. Saving
 * a memo does not write the memo table here: it encodes the memo as a binary packet and queues
 * that packet in the upload table. EventBus events about database or memo changes trigger a reload
 * while the fragment is started.
 */
package creek.kaishotech.org;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MemoFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private final String TAG = "MemoFragment";
    private MemoViewModel viewModel;
    private ListView listView;
    /**
     * Rebuilt on every non-null list delivered by the view model.
     */
    private SimpleAdapter adapter =null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to this fragment, so the last loaded list outlives the fragment's views.
        viewModel = new ViewModelProvider(this).get(MemoViewModel.class);
        View root = inflater.inflate(R.layout.fragment_memo, container, false);

        listView = root.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // Tied to the view lifecycle, so no updates reach a destroyed ListView.
        viewModel.getList().observe(getViewLifecycleOwner(), new Observer<ArrayList<HashMap<String, Object>>>() {
            @Override
            public void onChanged(@Nullable ArrayList<HashMap<String, Object>> list) {
                if (list!=null){
                    // The from and to arrays pair by position: createTime, modifyTime and content
                    // fill MemoID, MemoStatus and MemoContent in memo_item.
                    adapter = new SimpleAdapter(getContext(),
                            list,
                            R.layout.memo_item,
                            new String[]{"createTime", "modifyTime","content"},
                            new int[]{R.id.MemoID, R.id.MemoStatus, R.id.MemoContent});
                    listView.setAdapter(adapter);
                }
                adapter.notifyDataSetChanged();
            }
        });
        // The first load runs off the main thread, and its list comes back through the observer
        // above.
        MemoThread mt = new MemoThread();
        mt.start();
        return root;
    }

    void doSearchDlg(){
        Resources res = getResources();
        final View v = LayoutInflater.from(getContext()).inflate(R.layout.memo_search, null);
        final AlertDialog dlg = new AlertDialog.Builder(getContext())
                .setView(v)
                .setTitle(res.getString(R.string.search))
                .setPositiveButton(getString(R.string.ok), null)
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        dlg.show();
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getContext().getColor(R.color.colorAccent));
        Button pbtn = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        pbtn.setTextColor(getContext().getColor(R.color.colorAccent));
        // Set after show() because getButton returns null before then; the dialog closes only
        // through the dismiss call here.
        pbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty entry makes MemoThread load every memo, as with no search.
                String keywords = ((EditText) v.findViewById(R.id.SearchInput)).getText().toString();
                MemoThread mt = new MemoThread();
                mt.keywords = keywords;
                mt.start();
                dlg.dismiss();
            }
        });
    }
    /**
     * time is the memo's uid for an edit, or 0 for a new memo; doSendMemo turns 0 into the current
     * time.
     */
    void doMemoEditDlg(final long time, String title, final String str){
        View v = LayoutInflater.from(getContext()).inflate(R.layout.memo_edit, null);
        final EditText memoInput = v.findViewById(R.id.MemoInput);
        memoInput.setText(str);

        final AlertDialog dlg = new AlertDialog.Builder(getContext())
                .setView(v)
                .setTitle(title)
                .setPositiveButton(getString(R.string.ok), null)
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        dlg.show();
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getContext().getColor(R.color.colorAccent));
        Button pbtn = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        pbtn.setTextColor(getContext().getColor(R.color.colorAccent));
        // Overriding the button listener replaces AlertDialog's auto-dismiss, so on an error the
        // dialog stays open and shows the message.
        pbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vv) {
                String input_text = memoInput.getText().toString();
                boolean allow = true;
                String info = "";
                Resources resource = getResources();
                if (input_text.length() == 0) {
                    allow = false;
                    info = "Blank";
                }
                if(allow){
                    long cur = System.currentTimeMillis();
                    // memos are encrypted with the account from this moment on
                    if(cur >=1583974800000L){
                        input_text = MyEncrypt.encrypt(input_text, GlobeFunc.readAccount(getContext()));
                    }
                    // The limit applies after encryption, to the bytes that go into the packet;
                    // capping at 221 keeps the length byte written at offset 16 at 237 or less.
                    int sz = input_text.getBytes().length;
                    if(sz>221){
                        allow = false;
                        info = String.format(Locale.getDefault(), "%d %s",sz, resource.getString(R.string.exceed221));
                    }
                }
                if(allow){
                    doSendMemo(time,input_text);
                    dlg.dismiss();
                }
                else{
                    TextView sv = v.findViewById(R.id.MemoError);
                    sv.setText(info);
                }
            }});
    };

    void doSendMemo(long itemID, String memo){
        long stamp = System.currentTimeMillis();
        DUpload item = new DUpload();
        // Four 8-byte longs and two single bytes make a 34-byte fixed part, so a 10-byte memo
        // gives a 44-byte packet.
        int len = 8 * 4 + 2;
        len += memo.getBytes().length;
        byte[] telBuf = new byte[len];
        // One scratch buffer is reused for each long; ByteBuffer writes big-endian by default,
        // most significant byte first.
        byte[] buffer = new byte[8];

        ByteBuffer.wrap(buffer).putLong(112L);
        System.arraycopy(buffer, 0, telBuf, 0, 8);//加上指令

        ByteBuffer.wrap(buffer).putLong(0);
        System.arraycopy(buffer, 0, telBuf, 8, 8);

        // Memo byte count plus 16, truncated to one byte by the cast.
        telBuf[16] = (byte)(memo.getBytes().length + 16);
        telBuf[17] = (byte) 0x91;

        // A new memo uses the send time as its id, so its create and modify times match; an edit
        // keeps the original id and only gets a new modify time.
        if(itemID ==0){
            ByteBuffer.wrap(buffer).putLong(stamp);
        }
        else{
            ByteBuffer.wrap(buffer).putLong(itemID);
        }
        System.arraycopy(buffer, 0, telBuf, 18, 8);//put the millisecond

        ByteBuffer.wrap(buffer).putLong(stamp);
        System.arraycopy(buffer, 0, telBuf, 26, 8);//modify time

        System.arraycopy(memo.getBytes(),0,telBuf, 34, memo.getBytes().length);//put the memo

        item.stamp = stamp;
        byte[] headers = new byte[8];//header, 8 bytes
        // makeHeader is given the packet and the 0x95 byte to fill the 8-byte header; the stored
        // record is the header followed by the packet.
        GlobeFunc.makeHeader(headers, telBuf, (byte) 0x95);
        item.content = GlobeFunc.combineByteArray(headers,telBuf);

        // When canSendData refuses, nothing is queued and only a dialog is shown, yet the edit
        // dialog still closes.
        if(GlobeFunc.canSendData(getContext())) {
            GlobeFunc.insertUploadData(MyData.getDB(getContext()), item);
        }
        else {
            GlobeFunc.showProhibitedDialog(getContext(),getString(R.string.not_subscribed));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        HashMap<String, Object> map = (HashMap<String, Object>)parent.getAdapter().getItem(position);
        // Rows are built by MemoThread; the cast needs createLong to hold a Long, the memo's uid.
        long itemID = (long)map.get("createLong");
        String content = (String)map.get("content");

        doMemoEditDlg(itemID, getString(R.string.add_edit), content);

        // Returning true consumes the long press, so onItemClick does not also fire.
        return true;
    }

    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v,
                                    @Nullable ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo cmInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Log.e(TAG, String.format("pos=%d",cmInfo.position));
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HashMap<String, Object> map = (HashMap<String, Object>)parent.getAdapter().getItem(position);
        long itemID = (long)map.get("createLong");
        final String content = (String)map.get("content");

        // The full memo text is the dialog title; Copy puts it on the clipboard as plain text
        // under the label text.
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setPositiveButton(getString(R.string.copy), null)
                .setNegativeButton(getString(R.string.cancel), null)
                .setTitle(content)
                .create();
        dialog.show();

        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(getContext().CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text",content);
                clipboard.setPrimaryClip(clip);
                dialog.dismiss();
            }
        });
    }

    /**
     * EventBus calls this on the main thread. Both a database update and a memo change start a
     * fresh MemoThread, and other types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        switch(event.type) {
            case MessageEvent.EVENT_SQL_UPDATED: case MessageEvent.EVENT_MEMO_CHANGED:
                    MemoThread mt = new MemoThread();
                    mt.start();
                break;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        GlobeFunc.last_used_time = System.currentTimeMillis();
        // Paired with unregister in onStop, so events are handled only while the fragment is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, the fragment's onCreateOptionsMenu is not called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.memo_menu,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_insert) {
            android.util.Log.e(TAG, "add");
            String title = getResources().getString(R.string.add);
            doMemoEditDlg(0, title, "");//无修改时间
        }
        else if(id == R.id.action_search) {
            android.util.Log.e(TAG, "search");
            doSearchDlg();
        }

        // Returns false even after handling an item, so the selection is not reported as consumed.
        return false;
    }
    /**
     * Each reload runs on its own thread; if several overlap, the list shows whichever one posts
     * last.
     */
    class MemoThread extends Thread{
        String keywords;
        public void run(){
            MyDatabase db = MyData.getDB(getContext());
            List<DMemo> memos;
            if(keywords == null || keywords.length()==0)
                memos = db.dMemoDao().getAll();
            else
                memos = db.dMemoDao().getAll("%"+keywords +"%");

            DateFormat dateFormat = DateFormat.getDateTimeInstance();
            dateFormat.setTimeZone(TimeZone.getDefault());
            Date d=new Date();
            ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
            int index = 0;
            boolean no_vacuum = false;
            for(DMemo it:memos) {
                if(!GlobeFunc.showIt(it.content) || it.content==null) continue;
                // Of the memos whose content has four characters or fewer, only the first in query
                // order is listed.
                if (it.content.length() <=4) {
                    if(no_vacuum) continue;
                    else no_vacuum = true;
                }
                d.setTime(it.stamp);
                HashMap<String, Object> map = new HashMap<String, Object>();
                // createTime is a 1-based display number that counts only listed rows, not a time;
                // the formatted stamp goes into modifyTime.
                index += 1;
                map.put("createTime", index);
                map.put("modifyTime", dateFormat.format(d));
                map.put("content", it.content);
                map.put("createLong",it.uid);
                list.add(map);
            }

            // setList posts from this worker thread, and the observer applies the list on the main
            // thread.
            viewModel.setList(list);
        }
    }
}

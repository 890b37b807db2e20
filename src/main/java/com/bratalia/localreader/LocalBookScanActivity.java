/*
 * Scans a directory tree on a background thread for text files that look like books, and lets the
 * user tick the ones not yet imported and import them. ScanThread posts MSG_SHOW_DIALOG, one
 * MSG_NOTIFY per hit and MSG_SCAN_END to the handler, which appends hits to foundFiles, refreshes
 * the list and updates a progress dialog whose dots are animated by a repeating MSG_UPDATE.
 * Checked files are kept by list position in checkedFiles, and the books list from LocalBookDao
 * decides which files are already imported. After a successful import, that list is reloaded and
 * the selection cleared.
 */
package com.bratalia.localreader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratalia.R;
import com.bratalia.activity.BaseActivity;
import com.bratalia.dialog.MessageDialog;
import com.bratalia.localreader.modal.LocalBook;
import com.bratalia.widget.ActionPopup;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class LocalBookScanActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Message codes for the handler; MSG_SCAN_END and MSG_SHOW_DIALOG carry the sending ScanThread
     * in obj so that messages from a thread that is no longer current can be ignored.
     */
    private static final int MSG_INIT = 1001;
    private static final int MSG_NOTIFY = 1002;
    private static final int MSG_UPDATE = 1003;
    private static final int MSG_SCAN_END = 1004;
    private static final int MSG_SHOW_DIALOG = 1005;

    // Results of classifying a scanned file
    private static final int TYPE_BOOK = 1001;
    private static final int TYPE_DIRECTORY = 1002;
    private static final int TYPE_OTHER = 1003;

    private View refreshView;
    private View bottomToolView;
    private ActionPopup optionsDialog;
    private ListView dirList;
    private File scanRoot;
    private LocalFileAdapter adapter;
    private ScanThread scanTask;
    private TextView scanInfoView, importView, selectAllView;
    /**
     * selectableCount is reloaded from adapter.getUnreadCount() before it is compared with
     * checkedFiles.size(); dotCount drives the trailing dots of the progress text and is reset
     * when a scan ends.
     */
    private int selectableCount, dotCount;
    private MessageDialog progressDialog;
    private List<LocalBook> books;
    /**
     * Keyed by adapter position, so an entry only makes sense against the list order at the time
     * the row was checked.
     */
    private HashMap<Integer, File> checkedFiles;
    /**
     * Hits of the current scan in discovery order; it is handed to the adapter on each hit and
     * cleared both when a scan starts and when it ends.
     */
    private ArrayList<File> foundFiles;    
    /**
     * A Handler built with no looper argument binds to the thread that creates the activity, so
     * every case below runs on the UI thread even when ScanThread sends the message.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            File f;
            switch (msg.what) {
                // Starting a scan clears earlier hits, hides the refresh button, launches a new
                // thread and starts the dialog refresh loop after one second.
                case MSG_INIT:
                    foundFiles.clear();
                    refreshView.setVisibility(View.GONE);
                    scanInfoView.setText(getString(R.string.scan_result, foundFiles.size()));
                    startScan();
                    sendEmptyMessageDelayed(MSG_UPDATE, 1000);
                    break;
                case MSG_NOTIFY:
                    // The stop button sets scanning to false, so hits still queued from a stopped
                    // thread are dropped here.
                    if (scanning) {
                        f = (File) msg.obj;
                        foundFiles.add(f);
                        adapter.setFiles(foundFiles);
                        adapter.notifyDataSetChanged();
                        // Scrolls to the last row so the newest hit stays visible.
                        dirList.setSelection(adapter.getCount() - 1);
                        scanInfoView.setText(getString(R.string.scan_result, foundFiles.size()));
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.setMessage(buildScanMessage());
                        }
                    }
                    break;
                case MSG_UPDATE:
                    // Reposts itself every 1.5 seconds only while the dialog is showing, and bumps
                    // dotCount each time; once the dialog is dismissed the loop stops.
                    if (scanning && progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setMessage(buildScanMessage());
                        sendEmptyMessageDelayed(MSG_UPDATE, 1500);
                        dotCount++;
                    }
                    break;
                case MSG_SCAN_END:
                    // Ends from a thread that has been replaced by a refresh, or cleared in
                    // onDestroy, do not touch the current state.
                    if (msg.obj != scanTask) {
                        break;
                    }
                    removeMessages(MSG_SHOW_DIALOG);
                    removeMessages(MSG_UPDATE);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (foundFiles.size() == 0) {
                        Toast.makeText(LocalBookScanActivity.this, R.string.scan_none_message, Toast.LENGTH_SHORT).show();
                    } else {
                        refreshView.setVisibility(View.VISIBLE);
                    }
                    foundFiles.clear();
                    dotCount = 0;
                    break;
                case MSG_SHOW_DIALOG:
                    // The dialog appears 200 ms after the current thread starts; a scan that ends
                    // sooner removes this message at MSG_SCAN_END, so no dialog is shown.
                    if (msg.obj == scanTask) {
                        showScanDialog();
                    }
                    break;
            }
        }
    };

    private LocalBookLoader.ImportCallback importListener = new LocalBookLoader.ImportCallback() {

        @Override
        public void onSuccess() {
            // Reloading books makes the just-imported files count as books, so they are no longer
            // selectable and tapping them opens the read options.
            clearChecked();
            books = LocalBookDao.getInstance().listBooks(false);
            adapter.setBooks(books);
            selectableCount = adapter.getUnreadCount();
            Toast.makeText(LocalBookScanActivity.this, R.string.message_imported_success, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFailure(String message) {

        }

    };
    /**
     * Lets through names ending in .txt and all directories; the match is case-sensitive, so names
     * ending in upper-case .TXT never reach classifyFile.
     */
    private FilenameFilter fileFilter = new FilenameFilter() {

        @Override
        public boolean accept(File dir, String filename) {
            File f = new File(dir.getAbsolutePath() + "/" + filename);
            return filename.endsWith(".txt") || f.isDirectory();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_book_scan);
        // Without a scanPath extra the activity closes at once and none of the fields below are
        // set up.
        String path = getIntent().getStringExtra("scanPath");
        if (TextUtils.isEmpty(path)) {
            finish();
        } else {
            scanRoot = new File(path);
            
            books = LocalBookDao.getInstance().listBooks(false);
            checkedFiles = new HashMap<Integer, File>();
            foundFiles = new ArrayList<File>();
            initMaskView();
            // The first scan goes through MSG_INIT after 100 ms, the same path a refresh takes.
            handler.sendEmptyMessageDelayed(MSG_INIT, 100);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // cancel only sets a flag that the thread checks; clearing the handler queue afterwards
        // drops pending notify, update and dialog messages.
        if (scanTask != null) {
            scanTask.cancel();
            scanTask = null;
        }
        handler.removeCallbacksAndMessages(null);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private void initMaskView() {
        dirList = (ListView) findViewById(R.id.dir);

        scanInfoView = (TextView) findViewById(R.id.current_scan_info);
        refreshView = findViewById(R.id.scan_refesh);
        refreshView.setOnClickListener(this);
        findViewById(R.id.btn_on_actionbar_back).setOnClickListener(this);

        bottomToolView = findViewById(R.id.bottom_tool_view);
        importView = (TextView) findViewById(R.id.import_view);
        selectAllView = (TextView) findViewById(R.id.select_all_view);
        importView.setOnClickListener(this);
        selectAllView.setOnClickListener(this);

        adapter = new LocalFileAdapter(this, books);
        dirList.setAdapter(adapter);
        dirList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows that hold a plain file react to taps; directory rows do nothing.
                File f = adapter.getFile(position);
                if (f.isFile()) {
                    toggleFileChecked(view, f, position);
                }
            }
        });
    }

    /**
     * A file that is already imported opens the read options, but only while no selection is in
     * progress; any other file toggles its checkbox and its position in checkedFiles.
     */
    private void toggleFileChecked(View v, File f, int pos) {
        final LocalBook book = findBook(f);
        if (book != null) {
            if (bottomToolView.getVisibility()== View.GONE) {
                showReadOptions(book);
            }
        } else {
            LocalFileAdapter.FileItemHolder holder = (LocalFileAdapter.FileItemHolder) v.getTag();
            if (checkedFiles.containsKey(pos)) {
                holder.checkBox.setChecked(false);
                checkedFiles.remove(pos);
            } else {
                holder.checkBox.setChecked(true);
                checkedFiles.put(pos, f);
            }
            showShareDialog();
        }
    }

    private void showReadOptions(final LocalBook book) {
        optionsDialog = new ActionPopup(this, new String[] {
            getString(R.string.read_local_immediate)
        });
        optionsDialog.setOnItemSelectedListener(new ActionPopup.OnItemSelectedListener() {

            @Override
            public void onItemSelected(int index) {
                if (index == 0) {
                    LocalBookReaderActivity.startReader(LocalBookScanActivity.this, book.getId());
                }
            }

        });
        optionsDialog.show(0);
    }

    /**
     * Refreshes the bottom bar, which is hidden when nothing is checked, shows the import count,
     * and offers cancel instead of select-all when every unread file is checked; with 3 unread and
     * 3 checked, the label reads cancel.
     */
    private void showShareDialog() {
        bottomToolView.setVisibility(checkedFiles.size() == 0 ? View.GONE : View.VISIBLE);
        importView.setText(getString(R.string.btn_import_number_label, checkedFiles.size()));
        selectableCount = adapter.getUnreadCount();
        adapter.setSelectedPositions(checkedFiles.keySet());
        selectAllView.setText(selectableCount == checkedFiles.size() ? R.string.cancel : R.string.btn_select_all);
    }

    private void clearChecked() {
        checkedFiles.clear();
        bottomToolView.setVisibility(View.GONE);
    }

    /**
     * Walks the adapter's files from the top and stops at the first entry that is not a plain
     * file, so only files listed before any directory are added; imported and already-checked
     * files are skipped.
     */
    private void selectAll(boolean select) {
        if (select) {
            File f;
            for (int i = 0; i < adapter.getFiles().size(); i++) {
                f = (File) adapter.getFiles().get(i);
                if (!f.isFile()) {
                    break;
                } else {
                    if (findBook(f) == null && !checkedFiles.containsValue(f)) {
                        checkedFiles.put(i, f);
                    }
                }
            }
        } else {
            checkedFiles.clear();
        }
        showShareDialog();
        adapter.setSelectedPositions(checkedFiles.keySet());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_on_actionbar_back:
                finish();
                break;
            case R.id.select_all_view:
                selectableCount = adapter.getUnreadCount();
                // When the checked count equals the unread count, this clears the selection;
                // otherwise it selects everything eligible.
                selectAll(selectableCount != checkedFiles.size());
                break;
            case R.id.import_view:
                importSelected();
                break;
            case R.id.scan_refesh:
                // The refresh goes through MSG_INIT, which replaces scanTask, so later messages
                // from an older thread fail the identity checks in the handler.
                handler.sendEmptyMessageDelayed(MSG_INIT, 100);
                break;
        }
    }

    /**
     * On success importListener clears the selection and reloads books; its failure callback does
     * nothing.
     */
    private void importSelected() {
        ArrayList<File> files = new ArrayList<File>();
        files.addAll(checkedFiles.values());
        new LocalBookLoader().importNewFiles(files, importListener);
    }

    private void startScan() {
        scanTask = new ScanThread(scanRoot);
        scanTask.start();
    }

    @Override
    public void onBackPressed() {
        // While a selection is in progress, Back clears it; the activity is left only when the
        // bottom bar is hidden.
        if (bottomToolView.getVisibility() == View.VISIBLE) {
            selectableCount = adapter.getUnreadCount();
            selectAll(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Linear search that matches by exact absolute path; null means the file has not been
     * imported.
     */
    private LocalBook findBook(File f) {
        for (LocalBook b : books) {
            if (b.getPath().equals(f.getAbsolutePath())) {
                return b;
            }
        }
        return null;
    }

    /**
     * Set true when a ScanThread starts running and false only by the stop button; it gates
     * MSG_NOTIFY and MSG_UPDATE.
     */
    private boolean scanning = false;

    private void showScanDialog() {
        // The dialog is built once and reused across scans; it is not cancelable, so the stop
        // button is the way out, which cancels the thread and shows the refresh button.
        if (progressDialog == null) {
            progressDialog = new MessageDialog(this);
            progressDialog.setTitle(R.string.scan_title);
            progressDialog.setMessage(R.string.scan_message);
            progressDialog.setNegativeButton(R.string.message_stop, new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (scanTask != null) {
                        scanTask.cancel();
                        scanning = false;
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    refreshView.setVisibility(View.VISIBLE);
                }

            });
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    /**
     * Appends one to four dots, cycling with dotCount: 0 gives ".", 5 gives ".." since 5 % 4 is 1,
     * and 3 gives "....".
     */
    private String buildScanMessage() {
        String message = getString(R.string.scan_message_number, foundFiles.size());
        StringBuilder msg = new StringBuilder(message);
        msg.append(".");
        for (int i = 0; i < dotCount % 4; i++) {
            msg.append(".");
        }
        return msg.toString();
    }

    private class ScanThread extends Thread {

        private File root;
        /**
         * volatile so that the flag set by cancel on the UI thread is seen by the scanning loop.
         */
        private volatile boolean cancelled;

        public ScanThread(File rootDir) {
            root = rootDir;
            cancelled = false;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            scanning = true;
            // The dialog request is delayed 200 ms and tagged with this thread so the handler can
            // tell it apart from older scans.
            handler.sendMessageDelayed(handler.obtainMessage(MSG_SHOW_DIALOG, this), 200);
            scanDirectory(root);
            // Sent even after cancel, so the handler can dismiss the dialog and tidy up if this is
            // still the current thread.
            handler.obtainMessage(MSG_SCAN_END, this).sendToTarget();
        }

        /**
         * BFS searching txt files and directories.
         */
        private void scanDirectory(File rootDir) {
            // Breadth-first: each directory that is taken from the queue is listed and its
            // subdirectories are queued, and cancel is checked per directory and per entry. A null
            // from listFiles, for example on an unreadable directory, is skipped.
            Queue<File> queue = new LinkedList<File>();
            int type;
            File[] subs;
            Message message;
            queue.offer(rootDir);
            while (queue.size() != 0 && !cancelled) {
                File f = queue.poll();
                subs = f.listFiles(fileFilter);
                if (subs != null) {
                    for (File s : subs) {
                        if (cancelled) {
                            return;
                        }
                        type = classifyFile(s);
                        if (type == TYPE_BOOK) {
                            // Each hit goes to the UI thread as its own message at once rather
                            // than in a batch.
                            message = handler.obtainMessage(MSG_NOTIFY);
                            message.obj = s;
                            handler.sendMessage(message);
                        } else if (type == TYPE_DIRECTORY) {
                            queue.offer(s);
                        }
                    }
                }
            }
        }

        private int classifyFile(File f) {
            // A book is a regular file over 10240 bytes whose name does not contain "log", does
            // not start with a dot and ends with .txt in any case; an 8 KB "notes.txt" is
            // rejected. Hidden directories are not descended into.
            if (f.isFile() && !f.getName().contains("log")
                    && !f.getName().startsWith(".")
                    && f.length() > 1024 * 10
                    && f.getName().toLowerCase().endsWith(".txt")) {                
                return TYPE_BOOK;
            }
            if (f.isDirectory() && !f.getName().startsWith(".")) {
                return TYPE_DIRECTORY;
            }
            return TYPE_OTHER;
        }

    }

}

/*
 * Shows the user's reading history as a paged list of books and opens a book's intro page when a
 * row is tapped. Both onResume and the list's pull-to-load callback go through onRefresh, which
 * starts a LoadRecordsTask only when none is running and the end has not been reached. The task
 * moves the shared offset and endReached fields forward on a background thread, then appends its
 * items to records on the main thread and notifies RecordAdapter. The delete button wipes the
 * stored history after confirmation and sets loadTask to null, so a page still loading is thrown
 * away when it returns.
 */
package com.bratalia.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.control.BookGetter;
import com.bratalia.control.BookshelfController;
import com.bratalia.control.ConfigManager;
import com.bratalia.modal.DBBookMeta;
import com.bratalia.modal.DBReadRecord;
import com.bratalia.net.ImageOptions;
import com.bratalia.widget.SimpleActionBar;
import com.bratalia.widget.UpdateListView;
import com.utils.AppUtils;
import com.utils.ImageLoader;
import com.utils.config.ReaderSettings;

import java.util.ArrayList;
import java.util.List;

public class ReadRecordActivity extends BaseActivity implements AdapterView.OnItemClickListener, UpdateListView.OnRefreshListener {
    @AutoFind(viewId = R.id.action_bar)
    SimpleActionBar actionBar;
    UpdateListView listView;
    BaseAdapter adapter;
    List<BookshelfController.BookshelfItem> records;
    /**
     * Row offset for the next database read. It grows by 30 for every page fetched, including
     * records later dropped for missing metadata.
     */
    private int offset = 0;
    /**
     * Set by the background task when a page comes back empty. From then on onRefresh only shows
     * the no-more-data footer.
     */
    private boolean endReached = false;

    /**
     * The only task whose results showRecords accepts. It is compared by identity against the
     * finishing task.
     */
    private AsyncTask loadTask;

    @Override
    public void onCreate(Bundle bundle){
        super.onCreate(bundle);
        setContentView(R.layout.activity_readrecord);
        initViews();
    }

    private void initViews(){
        listView = (UpdateListView) findViewById(R.id.listView_book);
        adapter = new RecordAdapter();
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        // Paging state is reset together with the list, so the first load starts from row 0.
        records = new ArrayList<>();
        offset = 0;
        endReached = false;
        loadTask = null;

        actionBar.setImageBtnResource(R.drawable.ic_delete);
        actionBar.setImageBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing listed there is nothing to clear, so no confirmation dialog is
                // shown.
                if (records == null || records.size() == 0) return ;
                showAlertRes(R.string.readrecord_clear_tips, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dropping the reference first makes a page still in flight fail the
                        // identity check in showRecords, so stale rows are not added after the
                        // clear.
                        loadTask = null;
                        BookshelfController.getInstance().clearStore();
                        records.clear();
                        adapter.notifyDataSetChanged();
                        listView.showNoMoreData();
                    }
                });
            }
        });
    }

    @Override
    public void onRefresh() {
        if(endReached){
            listView.showNoMoreData();
        }else if(loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED){
            loadTask = new LoadRecordsTask();
            AppUtils.executeTask(loadTask);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Every resume asks for a page. The first resume loads the initial rows, and each later
        // one appends the next page unless the end was reached.
        onRefresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Position is checked against the adapter's count, because getItem returns null outside
        // that range.
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }

        BookshelfController.BookshelfItem it = (BookshelfController.BookshelfItem) adapter.getItem(position);
        DBReadRecord record = it.record;
        // Rows without a book id cannot open an intro page and are ignored.
        if(record == null || TextUtils.isEmpty(record.getId())){
            return;
        }

        BookIntroPage.launch(this, record.getId(), "readrecord");
    }

    class LoadRecordsTask extends AsyncTask<Object, Object, List<BookshelfController.BookshelfItem>> {

        @Override
        protected List<BookshelfController.BookshelfItem> doInBackground(Object... params) {

            List<BookshelfController.BookshelfItem> list = new ArrayList<BookshelfController.BookshelfItem>();
            // Keep paging until at least 10 records with known book metadata are collected
            do {
                // Reads 30 records at a time. For example, if the first page yields 4 books with
                // metadata, the loop reads rows 30–59 and stops once 10 are collected or a page is
                // empty.
                List<DBReadRecord> data = BookshelfController.getInstance().getRecordsPage(offset, 30, ConfigManager.isSecretHidden());
                if (data == null || data.size() == 0) {
                    // The items gathered from earlier pages in this call are still returned. The
                    // flag only stops later loads.
                    endReached = true;
                    break;
                }
                BookGetter bookGetter = BookGetter.getInstance();
                for(DBReadRecord book : data){
                    DBBookMeta bookMeta = bookGetter.getBookMeta(book.getId());
                    // Records whose metadata lookup returns null are skipped and never shown.
                    if(bookMeta != null) {
                        BookshelfController.BookshelfItem bookshelfItem = new BookshelfController.BookshelfItem();
                        bookshelfItem.record = book;
                        bookshelfItem.meta = bookMeta;
                        list.add(bookshelfItem);
                    }
                }
                offset += 30;
            } while (list.size() < 10);

            return list;
        }

        @Override
        protected void onPostExecute(List<BookshelfController.BookshelfItem> bookshelfItems) {
            showRecords(bookshelfItems);
        }

        public void showRecords(List<BookshelfController.BookshelfItem> recList) {
            // Results are ignored once the activity is finishing or flagged destroyed, so views
            // are not touched after teardown.
            if(destroyed || isFinishing()){
                return;
            }
            // A page loaded before the history was cleared is dropped.
            if(loadTask != LoadRecordsTask.this){
                return;
            }
            if(listView != null){
                // The footer shows no-more-data when this load hit an empty page; otherwise it is
                // told the load completed.
                if(endReached){
                    listView.showNoMoreData();
                }else{
                    listView.onLoadComplete(false);
                }
            }
            if(records != null && recList != null){
                records.addAll(recList);
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onCancelled() {
            if(destroyed || isFinishing()){
                return;
            }
            if(listView != null){
                listView.onLoadComplete(true);
            }
            adapter.notifyDataSetChanged();
        }
    }

    class ReadRecordViewHolder {
        public ImageView coverView;
        public TextView nameView;
        public TextView infoView;
        public TextView readToView;
    }

    class RecordAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getRecord(position);
        }

        @Override
        public int getCount() {
            return records == null ? 0 : records.size();
        }

        public BookshelfController.BookshelfItem getRecord(int position) {
            // Out-of-range positions yield null, which makes getView return null and onItemClick's
            // cast give null.
            return position < 0 || position >= getCount() ? null : records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            BookshelfController.BookshelfItem item = getRecord(position);
            if (item == null) {
                return null;
            }
            ReadRecordViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listview_item_readrecord, parent, false);
                holder = new ReadRecordViewHolder();
                holder.coverView = (ImageView) convertView.findViewById(R.id.imageView_book_cover);
                holder.nameView = (TextView) convertView.findViewById(R.id.textView_bookname);
                holder.infoView = (TextView) convertView.findViewById(R.id.textView_info);
                holder.readToView = (TextView) convertView.findViewById(R.id.textView_readto);
                convertView.setTag(holder);
            } else {
                holder = (ReadRecordViewHolder) convertView.getTag();
            }

            holder.nameView.setText(item.meta.getName());
            // A status of 0 picks the ongoing label. Any other value picks the finished label,
            // which is followed by the chapter count in the info text.
            String bookStatus = item.meta.getStatus() == 0 ? "连载中": "完本共";
            holder.infoView.setText(String.format(ReaderSettings.displayLocale, "%s | %s%d章",
                    item.meta.getAuthor(), bookStatus, item.meta.getSiteChn()));
            // The stored chapter index is zero-based. For example, a stored 4 shows chapter 5,
            // while a stored -1 gives 0 and selects the not-yet-started text.
            int cIdx = item.record.getCidx() + 1;
            if (cIdx == 0){
                holder.readToView.setText(String.format(ReaderSettings.displayLocale, "还没开始阅读"));
            }else{
                holder.readToView.setText(String.format(ReaderSettings.displayLocale, "阅读至 | 第%d章 %s", cIdx, item.record.getCname()));
            }

            ImageLoader.getInstance().displayImage(item.meta.getCover(), holder.coverView, ImageOptions.coverOptions);
            return convertView;
        }
    }
}

/*
 * Lets the user browse external storage folders, pick book files to import, or open books that are
 * already imported in the reader. onCreate loads the imported book list, fixes the start folder
 * and its upper navigation bound, then wires the views and the list adapter. Tapping a folder goes
 * through openDirectory, which reloads the adapter and resets the selection. Tapping a file either
 * shows the read popup for an imported book or toggles the file in checkedFiles, which is keyed by
 * list position. refreshSelectionUi derives the bottom toolbar, the import count and the
 * select-all label from checkedFiles and the adapter's unread count.
 */
package com.bratalia.localreader;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratalia.R;
import com.bratalia.activity.BaseActivity;
import com.bratalia.localreader.modal.LocalBook;
import com.bratalia.widget.ActionPopup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocalBookBrowseActivity extends BaseActivity implements View.OnClickListener {
    private ListView dirListView;
    private View scanView;

    private TextView currentPathView;
    private File currentDir;
    /**
     * Upper navigation bound: goToParent never climbs past it, and the parent button is hidden
     * when the current folder equals it.
     */
    private File storageParentDir;
    /**
     * Start folder; the back key also refuses to climb above it, so back from here leaves the
     * activity.
     */
    private File sdcardDir;
    private View gotoParentView;
    private View bottomToolView;
    private TextView importView;
    private TextView selectAllView;

    private LocalFileAdapter dirAdapter;
    /**
     * Keyed by adapter position, so entries are only meaningful for the listing currently shown
     * and must be cleared whenever the folder changes.
     */
    private HashMap<Integer, File> checkedFiles;
    /**
     * Cached unread count from the adapter, compared with checkedFiles.size() to decide between
     * select-all and cancel.
     */
    private int checkedCount;

    private ActionPopup actionPopup;

    /**
     * Imported books; findBook matches a file against these by absolute path.
     */
    private List<LocalBook> books;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_book_browser);

        // Loaded before the views are built because the adapter and findBook both read this list.
        books = LocalBookDao.getInstance().listBooks(false);
        checkedFiles = new HashMap<Integer, File>();

        // Must run before showShareDialog, which reads sdcardDir and storageParentDir.
        initMaskView();
        showShareDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initMaskView() {
        // Prefers /mnt/sdcard when it is an existing folder, making its parent the bound;
        // otherwise the platform's external storage folder is used with "/" as the bound.
        File dir = new File("/mnt/sdcard");
        if (dir.exists() && dir.isDirectory()) {
            sdcardDir = dir;
            storageParentDir = sdcardDir.getParentFile();
        } else {
            sdcardDir = Environment.getExternalStorageDirectory();
            storageParentDir = new File("/");
        }

    }


    private void showShareDialog() {
        dirListView = (ListView) findViewById(R.id.dir);

        scanView = findViewById(R.id.scan_view);


        currentPathView = (TextView) findViewById(R.id.current_path);
        gotoParentView = findViewById(R.id.goto_parent_path);
        gotoParentView.setOnClickListener(this);
        findViewById(R.id.btn_on_actionbar_back).setOnClickListener(this);

        bottomToolView = findViewById(R.id.bottom_tool_view);
        importView = (TextView) findViewById(R.id.import_view);
        selectAllView = (TextView) findViewById(R.id.select_all_view);
        importView.setOnClickListener(this);
        selectAllView.setOnClickListener(this);

        if (storageParentDir != null) {
            currentDir = sdcardDir;
            dirAdapter = new LocalFileAdapter(this, sdcardDir, books);
            dirListView.setAdapter(dirAdapter);
            // Folders navigate; files go to onFileTapped with the row view so its checkbox can be
            // toggled in place.
            dirListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    File file = dirAdapter.getFile(position);
                    if (file.isDirectory()) {
                        openDirectory(file);
                    } else {
                        onFileTapped(view, file, position);
                    }
                }
            });

            currentPathView.setText(currentDir.getAbsolutePath());

            scanView.setOnClickListener(this);
        }
    }

    private void openDirectory(File child) {
        currentDir = child;
        currentPathView.setText(currentDir.getAbsolutePath());

        dirAdapter.loadDirectory(child);
        dirAdapter.notifyDataSetChanged();

        gotoParentView.setVisibility(storageParentDir.equals(currentDir) ? View.INVISIBLE : View.VISIBLE);

        // Positions from the old listing would point at the wrong files after the reload, so the
        // selection is dropped and the toolbar hidden.
        checkedFiles.clear();
        bottomToolView.setVisibility(View.GONE);
    }


    /**
     * Climbs one level until the bound: from /mnt/sdcard it opens /mnt, and at /mnt it returns
     * false without navigating.
     */
    private boolean goToParent() {
        if (!storageParentDir.equals(currentDir)) {
            File parent = currentDir.getParentFile();
            if (parent != null) {
                openDirectory(parent);
                return true;
            }
        }

        return false;
    }


    /**
     * Stops at the start folder as well as the bound: /mnt/sdcard/Books goes to /mnt/sdcard, but
     * at /mnt/sdcard it returns false so the back key finishes the activity.
     */
    private boolean goUpIfAllowed() {
        if (!sdcardDir.equals(currentDir) && !storageParentDir.equals(currentDir)) {
            File parent = currentDir.getParentFile();
            if (parent != null) {
                openDirectory(parent);
                return true;
            }
        }
        return false;
    }

    private void onFileTapped(View view, File file, int position) {
        final LocalBook book = findBook(file);
        if (book != null) {
            // Imported books are never selectable; their menu only opens when no selection is in
            // progress.
            if (bottomToolView.getVisibility() == View.GONE) {
                showBookMenu(book);
            }
            return;
        }

        // The row's tag holds the adapter's view holder, so the checkbox is updated directly
        // without a full redraw.
        LocalFileAdapter.FileItemHolder viewHolder = (LocalFileAdapter.FileItemHolder) view.getTag();
        if (checkedFiles.containsKey(position)) {
            // deselect
            viewHolder.checkBox.setChecked(false);
            checkedFiles.remove(position);
        } else {
            // select
            viewHolder.checkBox.setChecked(true);
            checkedFiles.put(position, file);
        }

        refreshSelectionUi();
    }


    private void showBookMenu(final LocalBook bookToRead) {
        actionPopup = new ActionPopup(this, new String[] {
                getString(R.string.read_local_immediate)
        });

        actionPopup.setOnItemSelectedListener(new ActionPopup.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // The popup has a single entry, so position 0 is the read action.
                if (position == 0) {
                    LocalBookReaderActivity.startReader(LocalBookBrowseActivity.this, bookToRead.getId());
                }
            }
        });

        actionPopup.setOnCancelListener(new ActionPopup.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {

            }
        });

        actionPopup.show(0);
    }

    private void refreshSelectionUi() {
        bottomToolView.setVisibility(checkedFiles.size() == 0 ? View.GONE : View.VISIBLE);

        importView.setText(getString(R.string.btn_import_number_label, checkedFiles.size()));

        checkedCount = dirAdapter.getUnreadCount();
        dirAdapter.setSelectedPositions(checkedFiles.keySet());

        // With 3 unread files and 3 selected the label becomes cancel; with 2 selected it stays
        // select-all.
        selectAllView.setText(checkedCount == checkedFiles.size() ? R.string.cancel : R.string.btn_select_all);
    }


    private void clearSelection() {
        checkedFiles.clear();

        bottomToolView.setVisibility(View.GONE);
    }

    private void selectAll(boolean select) {
        if (select) {
            // Scanning stops at the first entry that is not a plain file, so only files listed
            // before it can be selected; imported books and already checked files are skipped.
            for (int i = 0; i < dirAdapter.getFiles().size(); i++) {
                File file = dirAdapter.getFiles().get(i);

                if (!file.isFile()) {
                    break;
                }

                if (findBook(file) == null && !checkedFiles.containsValue(file)) {
                    checkedFiles.put(i, file);
                }
            }
        } else {
            checkedFiles.clear();
        }

        refreshSelectionUi();
        dirAdapter.setSelectedPositions(checkedFiles.keySet());
        // Redraws every row so checkboxes match the new selection, which the tap path sets row by
        // row instead.
        dirAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_on_actionbar_back:
                finish();
                break;

            case R.id.scan_view:
                Intent intent = new Intent(this, LocalBookScanActivity.class);
                // The scan screen receives the folder being viewed under the "scanPath" extra.
                intent.putExtra("scanPath", currentDir.getAbsolutePath());
                startActivity(intent);
                break;

            case R.id.goto_parent_path:
                goToParent();
                break;

            case R.id.select_all_view:
                checkedCount = dirAdapter.getUnreadCount();
                // Toggles: selects all when the selection does not yet match the unread count,
                // otherwise clears it.
                selectAll(checkedCount != checkedFiles.size());
                break;

            case R.id.import_view:
                importSelected();
                break;

        }

    }


    private void importSelected() {
        ArrayList<File> files = new ArrayList<File>();
        // The list order follows HashMap iteration, not list position.
        files.addAll(checkedFiles.values());
        new LocalBookLoader().importNewFiles(files, importCallback);
    }

    private LocalBookLoader.ImportCallback importCallback = new LocalBookLoader.ImportCallback() {
        @Override
        public void onSuccess() {
            clearSelection();
            // Reloading lets findBook and the adapter treat the newly imported files as books
            // rather than selectable files.
            books = LocalBookDao.getInstance().listBooks(false);

            dirAdapter.setBooks(books);
            checkedCount = dirAdapter.getUnreadCount();

            Toast.makeText(LocalBookBrowseActivity.this, R.string.message_imported_success, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFailure(String errorMessage) {

        }
    };


    /* 选中按钮返回键操作 */
    @Override
    public void onBackPressed() {
        // With a selection active, back clears it instead of navigating; selectAll(false) hides
        // the toolbar through refreshSelectionUi.
        if (bottomToolView.getVisibility() == View.VISIBLE) {
            checkedCount = dirAdapter.getUnreadCount();
            selectAll(false);
        } else {
            boolean lev = goUpIfAllowed();
            if (!lev) {
                super.onBackPressed();
            }
        }

    }

    /**
     * Linear scan comparing each stored path with the file's absolute path; returns null when the
     * file was not imported.
     */
    private LocalBook findBook(File file) {
        for (LocalBook one : books) {
            if (one.getPath().equals(file.getAbsolutePath())) {
                return one;
            }
        }

        return null;
    }
}

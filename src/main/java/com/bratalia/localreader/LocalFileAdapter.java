/*
 * Backs a list view of one directory's .txt files and subdirectories, marking which files are
 * already added as local books. loadDirectory or setFiles fill the file list and count the files
 * not yet among the books; setBooks recomputes that count after the book list changes. Each row
 * shows one of three things: a folder with its count of matching children, an added file with a
 * status label, or a file not yet added with a checkbox whose state comes from the shared set of
 * selected positions.
 */
package com.bratalia.localreader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.localreader.modal.LocalBook;
import com.utils.AppUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class LocalFileAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Regular files come first, in listing order, followed by directories sorted by path.
     */
    private ArrayList<File> files;
    private List<LocalBook> books;
    /**
     * Number of listed regular files with no book stored under the same absolute path.
     */
    private int unreadCount;
    /**
     * Supplied by the caller through setSelectedPositions; its values are positions in files.
     */
    private Set<Integer> selectedPositions;

    public class FileItemHolder {
        ImageView icon;
        TextView nameView;
        TextView infoView;
        CheckBox checkBox;
        TextView statusView;

        public FileItemHolder(View view) {
            icon = (ImageView)view.findViewById(R.id.file_icon);
            nameView = (TextView)view.findViewById(R.id.file_name);
            infoView = (TextView)view.findViewById(R.id.info_1);
            checkBox = (CheckBox)view.findViewById(R.id.check_box);
            statusView = (TextView)view.findViewById(R.id.text_view_status);
        }
    }

    /**
     * Starts with an empty file list; the caller fills it later through loadDirectory or setFiles.
     */
    public LocalFileAdapter(Context context, List<LocalBook> books) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.files = new ArrayList<File>();
        this.books = books;
    }

    public LocalFileAdapter(Context context, File dir, List<LocalBook> books) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.books = books;
        loadDirectory(dir);
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    /**
     * Rebuilds the list in place, so the reference returned by getFiles stays the same. When dir
     * is not a directory or cannot be read, listFiles returns null, and the list stays empty with
     * a count of 0.
     */
    public void loadDirectory(File dir) {
        unreadCount = 0;

        if (files == null) {
            files = new ArrayList<File>();
        } else {
            files.clear();
        }

        File[] tmp = dir.listFiles(filenameFilter);
        if (tmp != null) {
            ArrayList<File> tmpDir = new ArrayList<File>();
            for (File file : tmp) {
                if (file.isFile()) {
                    files.add(file);
                    if (!isBookAdded(file)) {
                        unreadCount += 1;
                    }
                } else {
                    tmpDir.add(file);
                }
            }

            // Only directories are sorted; files keep the order listFiles gave them.
            Collections.sort(tmpDir, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return compareFiles((File) o1, (File) o2);
                }
            });

            files.addAll(tmpDir);
        }
    }

    /**
     * Lower-cases the full paths before comparing, so "Books" and "archive" sort as "archive" then
     * "books".
     */
    private int compareFiles(File f1, File f2) {
        String file1Name = f1.getPath().toLowerCase();
        String file2Name = f2.getPath().toLowerCase();
        return file1Name.compareTo(file2Name);
    }

    /**
     * Recounts unread files against the new book list, clears the selection and redraws.
     * setSelectedPositions must have been called first, since the set is cleared without a null
     * check.
     */
    public void setBooks(List<LocalBook> books) {
        this.books = books;
        unreadCount = 0;
        for (File file : files) {
            if (file.isFile() && !isBookAdded(file)) {
                unreadCount += 1;
            }
        }
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * Copies the given files into the existing list and recounts them, but does not call
     * notifyDataSetChanged; the caller has to do that.
     */
    public void setFiles(ArrayList<File> files) {
        unreadCount = 0;
        this.files.clear();
        this.files.addAll(files);
        for (File file : this.files) {
            if (file.isFile() && !isBookAdded(file)) {
                unreadCount += 1;
            }
        }
    }

    public void setSelectedPositions(Set<Integer> selectedPositions) {
        this.selectedPositions = selectedPositions;
    }

    public ArrayList<File> getFiles() {
        return files;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    public File getFile(int position) {
        return files.get(position);
    }

    @Override
    public Object getItem(int position) {
        return (Object)getFile(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        FileItemHolder holder;

        // Inflates a row only when no recycled view is given, and keeps its holder in the tag so
        // later calls skip the findViewById lookups.
        if (convertView == null) {
            holder = new FileItemHolder(
                    view = inflater.inflate(
                            R.layout.localbook_file_item,
                            parent,
                            false));
            view.setTag(holder);
        } else {
            holder = (FileItemHolder)convertView.getTag();
            view = convertView;
        }

        bindView(holder, files.get(position), position);

        return view;
    }

    private void bindView(FileItemHolder holder, File file, final int position) {
        boolean isRegularFile = file.isFile();

        holder.icon.setImageResource(
                isRegularFile ?
                        R.drawable.ic_file_txt :
                        R.drawable.ic_file_folder
        );

        holder.nameView.setText(
                isRegularFile ?
                        stripExtension(file) :
                        file.getName()
        );

        if (!isRegularFile) {
            // The child count uses the same filter, so it covers only .txt files and subfolders.
            holder.infoView.setText(context.getString(R.string.file_sub_number, countChildren(file)));
            holder.checkBox.setVisibility(View.GONE);
            holder.statusView.setVisibility(View.GONE);
        } else {
            holder.infoView.setText(context.getString(R.string.txt_file_label) +
                    " / " +
                    AppUtils.formatFileSize(file.length())
            );

            // A file already added has no checkbox and shows the status text instead.
            if (isBookAdded(file)) {
                holder.checkBox.setVisibility(View.GONE);
                holder.statusView.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.statusView.setVisibility(View.GONE);

                // A recycled row takes its checked state from the selection set for this position.
                if (selectedPositions != null) {
                    holder.checkBox.setChecked(selectedPositions.contains(position));
                }
            }
        }
    }

    /**
     * Cuts at the last dot, so "a.b.txt" gives "a.b". A name like ".txt", whose only dot is the
     * first character, keeps its full name.
     */
    private String stripExtension(File file) {
        int index = file.getName().lastIndexOf(".");
        return index > 0 ? file.getName().substring(0, index) : file.getName();
    }

    /**
     * Scans books linearly, comparing each stored path with the file's absolute path exactly, case
     * included. books must not be null.
     */
    private boolean isBookAdded(File f) {
        boolean isBookAdded = false;
        for (LocalBook b : books) {
            if (b.getPath().equals(f.getAbsolutePath())) {
                isBookAdded = true;
                break;
            }
        }
        return isBookAdded;
    }

    private int countChildren(File f) {
        File[] tmp = f.listFiles(filenameFilter);
        if (tmp == null) {
            return 0;
        } else {
            return tmp.length;
        }
    }

    /**
     * Accepts names ending in .txt in any letter case, such as NOTES.TXT, and any directory,
     * building the child path from dir and the name.
     */
    private FilenameFilter filenameFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            File tmp = new File(dir.getAbsolutePath() + "/" + filename);
            return filename.toLowerCase().endsWith(".txt") ||
                    tmp.isDirectory();

        }
    };

}

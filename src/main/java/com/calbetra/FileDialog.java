/*
 * Lets the user walk the file system and pick one file, then returns its path to the caller.
 * showFolder lists a folder into the shared entries list and rebuilds EntryAdapter over it.
 * onListItemClick either calls showFolder again for a folder or records selectedFile for a file.
 * The Select button stays disabled until a file is tapped, and each new listing clears the choice,
 * so selectedFile is set whenever the button can be pressed. The result is written into the
 * launching intent itself.
 */
package com.calbetra;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valbetia.smp.common.DialogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Document browser: shows the current path and lists its folders and files, a way up first. A
 * tapped folder opens; a tapped file can be returned with Select.
 */
public class FileDialog extends ListActivity {

    /**
     * Intent extra keys: the folder to open first, the theme code, and the key under which the
     * chosen path is returned.
     */
    public static final String START_PATH = "START_PATH";
    public static final String THEME = "THEME";
    public static final String RESULT_PATH = "RESULT_PATH";

    private int theme;
    private TextView textPath;
    private Button buttonSelect;
    private File parentFolder;
    private File selectedFile;
    private final List<File> entries = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the views created afterwards pick it up.
        theme = getIntent().getIntExtra(THEME, ThemeUtils.THEME_DEFAULT);
        ThemeUtils.onActivityCreateSetTheme(this, theme);
        super.onCreate(savedInstanceState);
        // Default result, so leaving with Back reports a cancel and hands the launching intent
        // back unchanged.
        setResult(RESULT_CANCELED, getIntent());
        setContentView(R.layout.file_dialog_main);

        textPath = (TextView) findViewById(R.id.path);
        textPath.setBackgroundResource(com.valbetia.smp.common.ThemeUtils.getFolderTitleColorByThemeCode(theme));
        buttonSelect = (Button) findViewById(R.id.fdButtonSelect);
        buttonSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds the path to the caller's own intent, so the caller gets its extras back
                // along with RESULT_PATH.
                getIntent().putExtra(RESULT_PATH, selectedFile.getPath());
                setResult(RESULT_OK, getIntent());
                finish();
            }
        });

        // Without a START_PATH extra the browser opens at the file system root.
        String startPath = getIntent().getStringExtra(START_PATH);
        showFolder(new File(startPath == null ? "/" : startPath));
    }

    private void showFolder(File folder) {
        // listFiles gives null when the folder can't be read or isn't a folder; the alert then
        // leaves the previous listing and selection in place.
        File[] files = folder.listFiles();
        if (files == null) {
            DialogHelper.showCustomAlert(this, folder.getName(), getString(R.string.cant_read_folder));
            return;
        }
        // File ordering compares path names, so each group below comes out in name order.
        Arrays.sort(files);
        entries.clear();
        // The parent goes first and becomes the up row; the root has no parent, so it has no up
        // row.
        parentFolder = folder.getParentFile();
        if (parentFolder != null) {
            entries.add(parentFolder);
        }
        for (File file : files) {
            if (file.isDirectory()) {
                entries.add(file);
            }
        }
        for (File file : files) {
            if (!file.isDirectory()) {
                entries.add(file);
            }
        }
        // A fresh listing drops any earlier file choice.
        selectedFile = null;
        buttonSelect.setEnabled(false);
        textPath.setText(folder.getPath());
        setListAdapter(new EntryAdapter());
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File file = entries.get(position);
        // The up row is a folder too, so tapping it opens the parent.
        if (file.isDirectory()) {
            showFolder(file);
        } else {
            selectedFile = file;
            textPath.setText(file.getPath());
            buttonSelect.setEnabled(true);
        }
    }

    private class EntryAdapter extends ArrayAdapter<File> {

        EntryAdapter() {
            super(FileDialog.this, R.layout.file_dialog_row, entries);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A row is inflated only when the list doesn't hand back one to reuse.
                convertView = getLayoutInflater().inflate(R.layout.file_dialog_row, parent, false);
            }
            // Comparing by identity marks only the parent object stored by showFolder as the up
            // row; file rows get image resource 0, which clears any icon left in a reused view.
            File file = getItem(position);
            ((TextView) convertView.findViewById(R.id.fdrowtext)).setText(file == parentFolder ? "../" : file.getName());
            ((ImageView) convertView.findViewById(R.id.fdrowimage)).setImageResource(file.isDirectory()
                    ? com.valbetia.smp.common.ThemeUtils.getFolderIconDrawableByThemeCode(theme) : 0);
            return convertView;
        }
    }
}

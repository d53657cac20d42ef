// Stand-in for net.rdrei.android.dirchooser.DirectoryChooserActivity (dirchooser 3.2 is built on the
// old support library and does not load with AndroidX). A plain screen without a layout file: the
// current folder (text1), its sub-folders (list; a tap opens one), "Up" (button3), "New folder"
// (button2, creates the configured folder name here and opens it) and "Select" (button1, returns
// the current folder with RESULT_CODE_DIR_SELECTED).
package net.rdrei.android.dirchooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DirectoryChooserActivity extends Activity {
    public static final String EXTRA_CONFIG = "config";
    public static final String RESULT_SELECTED_DIR = "selected_dir";
    public static final int RESULT_CODE_DIR_SELECTED = 1;

    private DirectoryChooserConfig config;
    private File current;
    private TextView pathText;
    private ArrayAdapter<String> folders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = getIntent().getParcelableExtra(EXTRA_CONFIG);
        if (config == null) {
            throw new IllegalArgumentException("You must provide EXTRA_CONFIG when starting the DirectoryChooserActivity.");
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pathText = new TextView(this);
        pathText.setId(android.R.id.text1);
        root.addView(pathText);

        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(button(android.R.id.button3, "Up", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (current.getParentFile() != null) {
                    open(current.getParentFile());
                }
            }
        }));
        buttons.addView(button(android.R.id.button2, "New folder", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creates the folder at once under the configured name, and an empty name resolves
                // to the current folder itself, which is then just reopened; the library first
                // asks for the name in a dialog.
                File created = new File(current, config.newDirectoryName);
                if (created.isDirectory() || created.mkdir()) {
                    open(created);
                } else {
                    Toast.makeText(DirectoryChooserActivity.this, "Cannot create " + created, Toast.LENGTH_SHORT).show();
                }
            }
        }));
        buttons.addView(button(android.R.id.button1, "Select", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A read-only folder gets a toast here, while the library keeps its select button
                // disabled for such a folder.
                if (!config.allowReadOnlyDirectory && !current.canWrite()) {
                    Toast.makeText(DirectoryChooserActivity.this, "Read-only folder", Toast.LENGTH_SHORT).show();
                    return;
                }
                setResult(RESULT_CODE_DIR_SELECTED, new Intent().putExtra(RESULT_SELECTED_DIR, current.getAbsolutePath()));
                finish();
            }
        }));
        root.addView(buttons);

        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        folders = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(folders);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(new File(current, folders.getItem(position)));
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        File start = TextUtils.isEmpty(config.initialDirectory) ? null : new File(config.initialDirectory);
        open(start != null && start.isDirectory() ? start : Environment.getExternalStorageDirectory());
    }

    private Button button(int id, String label, View.OnClickListener listener) {
        Button b = new Button(this);
        b.setId(id);
        b.setText(label);
        b.setOnClickListener(listener);
        return b;
    }

    private void open(File dir) {
        current = dir;
        pathText.setText(dir.getAbsolutePath());
        List<String> names = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    names.add(child.getName());
                }
            }
        }
        Collections.sort(names);
        folders.clear();
        folders.addAll(names);
    }
}

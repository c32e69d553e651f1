// Stand-in for the MaterialFilePicker library (not served): a plain picker screen over external
// storage. Folders can be entered, hidden files are listed only when asked, and the picked
// file's path goes back to onActivityResult as the extra "result_file_path".
package com.nbsp.materialfilepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MaterialFilePicker {
    private Activity activity;
    private int requestCode;
    private boolean hiddenFiles;

    public MaterialFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public MaterialFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public MaterialFilePicker withHiddenFiles(boolean hiddenFiles) {
        this.hiddenFiles = hiddenFiles;
        return this;
    }

    public void start() {
        Intent intent = new Intent(activity, PickerActivity.class);
        intent.putExtra("hidden_files", hiddenFiles);
        activity.startActivityForResult(intent, requestCode);
    }

    public static class PickerActivity extends Activity {
        private ListView list;
        private final List<File> files = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            list = new ListView(this);
            setContentView(list);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    File file = files.get(position);
                    if (file.isDirectory()) {
                        // In this stub, opening a folder only swaps the list's contents and keeps
                        // no history, so Back closes the picker with no result from any depth; the
                        // library's picker instead steps back to the folder above and closes only
                        // from the first folder.
                        show(file);
                    } else {
                        setResult(RESULT_OK, new Intent().putExtra("result_file_path", file.getPath()));
                        finish();
                    }
                }
            });
            show(Environment.getExternalStorageDirectory());
        }

        private void show(File folder) {
            files.clear();
            List<String> names = new ArrayList<>();
            File[] listed = folder.listFiles();
            if (listed != null) {
                Arrays.sort(listed);
                for (File file : listed) {
                    if (!file.isHidden() || getIntent().getBooleanExtra("hidden_files", false)) {
                        files.add(file);
                        names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
                    }
                }
            }
            list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        }
    }
}

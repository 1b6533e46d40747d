// Stand-in for the maker's unzip screen: a plain progress view over UnzipService's extraction.
package com.ralvavan.zip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

public class UnzipActivity extends Activity implements UnzipService.UnzipListener {

    private ProgressBar _progressBar;
    private TextView _text;
    private String _zipPath;
    private String _targetPath;
    private boolean _keepTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _zipPath = getIntent().getStringExtra("ZipPath");
        _targetPath = getIntent().getStringExtra("targetPath");
        _keepTarget = getIntent().getBooleanExtra("keepTarget", false);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        _progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        _progressBar.setIndeterminate(true);
        _text = new TextView(this);
        _text.setGravity(Gravity.CENTER);
        _text.setText(new File(_zipPath).getName());
        layout.addView(_progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(_text);
        setContentView(layout);

        UnzipService.extract(this, _zipPath, _targetPath, this);
    }

    @Override
    public void onExtractionStartPrepare(String archivePath) {
    }

    @Override
    public void onExtractionStart(String archivePath, int fileCount) {
        _progressBar.setIndeterminate(false);
        _progressBar.setMax(fileCount);
    }

    @Override
    public void onExtractionProgress(String archivePath, int filesDone, int totalFiles) {
        _progressBar.setProgress(filesDone);
        _text.setText(filesDone + " / " + totalFiles);
    }

    @Override
    public void onExtractionEnd(String archivePath, String errorOrNull) {
        if (errorOrNull != null) {
            fail(errorOrNull);
            return;
        }
        Intent result = new Intent();
        result.putExtra("result", _targetPath);
        result.putExtra("ZipPathResult", _zipPath);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onExtractionCancelled(String archivePath, String message) {
        fail(message);
    }

    private void fail(String error) {
        if (!_keepTarget) {
            deleteAll(new File(_targetPath));
        }
        setResult(RESULT_CANCELED, new Intent().putExtra("ResultError", error));
        finish();
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}

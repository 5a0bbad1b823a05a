/*
 * Shows a file's name and upload progress with a Cancel button. The caller reports each chunk
 * through publishProgress, which adds it to a running total and updates both the bar and a
 * "copied/total" size label. It must be shown first, since publishProgress uses views created in
 * onCreate.
 */
package com.draravel.deviantart.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draravel.deviantart.pro.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * UploadProgressDialog is used to report the progress of a file upload.
 */
public class UploadProgressDialog extends AlertDialog {

    private static final String GB = " GB";
    private static final String MB = " MB";
    private static final String KB = " KB";
    /**
     * Formats every size with exactly two decimals.
     */
    private static final NumberFormat sizeFormat = new DecimalFormat("0.00");

    private ProgressBar progress;
    private TextView percentage;

    private File file;
    /**
     * Running byte total, accumulated across publishProgress calls and never reset.
     */
    private long copied;
    private long length;

    /**
     * Constructor
     *
     * @param context context
     * @param file    the file to be uploaded
     */
    public UploadProgressDialog(Context context, File file) {
        super(context);

        this.file = file;
        // The total is captured once here, so later changes to the file's size are not reflected
        // in the ratio or the label.
        this.length = file.length();

        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel),
                (OnClickListener) null);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.upload, null, false);
        setView(layout);

        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setText(R.string.upload);

        TextView name = (TextView) layout.findViewById(R.id.name);
        name.setText(file.getName());

        progress = (ProgressBar) layout.findViewById(R.id.progress);
        percentage = (TextView) layout.findViewById(R.id.percentage);

        super.onCreate(savedInstanceState);
    }

    /**
     * Publish the progress to the task
     *
     * @param value the number of bytes copied
     */
    public void publishProgress(int value) {
        // The value is an increment, not a position: two calls of 512 bring copied to 1024.
        copied += value;
        // Rounds to the nearest whole percent; 2 of 3 bytes gives 66.67 + 0.5 = 67.17, which
        // truncates to 67.
        int ratio = (int) ((double) copied / length * 100.0 + 0.5);
        progress.setProgress(ratio);

        percentage.setText(lengthToSize(copied) + "/" + lengthToSize(length));
    }

    private static String lengthToSize(long length) {

        // A unit is used only below 1000 of it, and each step divides by 1024. For example,
        // 512,000 bytes gives "500.00 KB", and 1,048,576 bytes gives kb = 1024, then mb = 1.00, so
        // "1.00 MB".
        double kb = (double) length / 1024d;
        String size;

        if (kb >= 1000) {
            double mb = kb / 1024;
            if (mb >= 1000) {
                double gb = mb / 1024;
                size = sizeFormat.format(gb) + GB;
            } else {
                size = sizeFormat.format(mb) + MB;
            }
        } else {
            size = sizeFormat.format(kb) + KB;
        }

        return size;
    }

}

/*
 * Asks the user for a new name, starting from the current one. The OK button stays disabled until
 * the text is non-blank and differs from the old name. The caller's listener handles OK and reads
 * the result with getNewName.
 */
package com.draravel.deviantart.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.draravel.deviantart.pro.R;

/**
 * A dialog to enter a new name
 */
public class RenameDialog extends AlertDialog {

    private EditText nameText;

    private String oldName;

    /**
     * Constructor
     *
     * @param context  context
     * @param oldName  current name
     * @param listener listener
     */
    public RenameDialog(Context context, String oldName, DialogInterface.OnClickListener listener) {
        super(context);

        this.oldName = oldName;

        // The caller's listener receives the OK click. Cancel has no listener, so it only
        // dismisses the dialog.
        setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.ok), listener);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel),
                (DialogInterface.OnClickListener) null);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The view is set before super.onCreate runs at the end, because AlertDialog builds its
        // content from it there.
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.rename, null, false);

        setView(layout);

        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setText(R.string.rename);

        nameText = (EditText) layout.findViewById(R.id.name);
        // The old name is set before the watcher is attached, so this initial text does not
        // trigger the enable check.
        nameText.setText(oldName);
        nameText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The trimmed text must be non-empty, but the comparison with oldName is on the
                // untrimmed text. With oldName "Cat", "Cat" disables the button, "Cat " enables
                // it, and "   " disables it.
                getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.toString().trim().length() > 0 && !s.toString().equals(oldName));
            }
        });

        super.onCreate(savedInstanceState);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Runs after onCreate, so the button starts disabled even though the field already holds
        // the old name; only an edit can enable it.
        getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * Get the new name
     *
     * @return new name
     */
    public String getNewName() {
        // Returns the raw text, untrimmed. nameText is set in onCreate, so this works only after
        // the dialog has been shown.
        return nameText.getText().toString();
    }

}

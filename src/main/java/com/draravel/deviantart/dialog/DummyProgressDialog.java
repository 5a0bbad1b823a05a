/*
 * Shows a modal dialog with a bare progress spinner on a transparent, untitled window. The
 * constructor flag controls whether the user can dismiss it.
 */
package com.draravel.deviantart.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A dialog that only shows a progress spinner on a transparent background.
 */
public class DummyProgressDialog extends Dialog {

    public DummyProgressDialog(Context context) {
        this(context, false);
    }

    /**
     * Constructor
     *
     * @param context    context
     * @param cancelable cancelable
     */
    public DummyProgressDialog(Context context, boolean cancelable) {
        super(context);
        // When cancelable, the back key dismisses the dialog but a touch outside does not. When
        // not cancelable, neither does.
        setCancelable(cancelable);
        if (cancelable) {
            setCanceledOnTouchOutside(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or the framework throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        ProgressBar progressBar = new ProgressBar(getContext());

        setContentView(progressBar);
    }


}

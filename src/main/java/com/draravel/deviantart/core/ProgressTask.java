/*
 * AsyncTask base that shows a progress dialog while the task runs. onPreExecute opens it,
 * onPostExecute hands the result to doPostExecute and then closes it, and onCancelled closes it as
 * well. When the task is cancellable, the user cancelling the dialog cancels the task.
 */
package com.draravel.deviantart.core;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.draravel.deviantart.dialog.DummyProgressDialog;

public abstract class ProgressTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	private DummyProgressDialog dummyProgress;
	private Context mContext;
	private boolean cancellable = true;

	public ProgressTask(Context context, boolean cancellable) {
		mContext = context;
		this.cancellable = cancellable;
	}

	public ProgressTask(Context context) {
		this(context, true);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		try {
			// Any dialog failure is swallowed so the task still runs without a dialog;
			// dummyProgress may then stay null, which each dismiss call checks.
			dummyProgress = new DummyProgressDialog(mContext, cancellable);
			if (cancellable) {
				dummyProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// cancel(true) also interrupts the background thread if it is running.
						cancel(true);
					}
				});
			}
			dummyProgress.show();
		} catch (Throwable t) {
			// ignore
		}
	}

	@Override
	protected final void onPostExecute(Result result) {

		if (!isCancelled()) {
			doPostExecute(result);

			try {
				if (dummyProgress != null)
					dummyProgress.dismiss();
			} catch (Throwable t) {
				// ignore
			}
		}

	}

	@Override
	protected void onCancelled() {
		// A task cancelled by its owner, not through the dialog, still closes the dialog.
		try {
			if (dummyProgress != null)
				dummyProgress.dismiss();
		} catch (Throwable t) {
			// ignore
		}
	}

	protected abstract void doPostExecute(Result result);

}

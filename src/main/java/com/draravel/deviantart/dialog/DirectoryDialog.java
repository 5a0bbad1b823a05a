package com.draravel.deviantart.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.draravel.deviantart.core.Utils;
import com.draravel.deviantart.pro.R;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * Browses the folders: ".." goes up, a name goes into that folder, OK picks the folder shown.
 */
public abstract class DirectoryDialog extends AlertDialog {

	private static final String UP = "..";

	private File current;
	private ArrayAdapter<String> adapter;

	public DirectoryDialog(Context context) {
		super(context);

		// Starts at the download folder, or at the nearest folder above it that exists.
		current = Utils.getDownloadFolder(context);
		while (!current.isDirectory() && current.getParentFile() != null) {
			current = current.getParentFile();
		}

		setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.ok), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onDirectorySelected(current);
			}
		});
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel), (OnClickListener) null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ListView listView = new ListView(getContext());
		adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = adapter.getItem(position);
				if (!UP.equals(name)) {
					showFolder(new File(current, name));
				} else if (current.getParentFile() != null) {
					showFolder(current.getParentFile());
				}
			}
		});
		setView(listView);
		showFolder(current);

		super.onCreate(savedInstanceState);
	}

	private void showFolder(File folder) {
		current = folder;
		setTitle(folder.getPath());

		adapter.clear();
		adapter.add(UP);
		File[] folders = folder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});
		if (folders != null) {
			Arrays.sort(folders);
			for (File child : folders) {
				adapter.add(child.getName());
			}
		}
	}

	protected abstract void onDirectorySelected(File directory);
}

// Stand-in: no served package holds android.support.v4.preference.PreferenceFragment. A small
// working replacement: a support Fragment that lists its PreferenceScreen.
package android.support.v4.preference;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class PreferenceFragment extends Fragment {

	private static final int FIRST_REQUEST_CODE = 100;

	private PreferenceManager preferenceManager;
	private PreferenceScreen preferenceScreen;
	private ListView listView;

	public PreferenceManager getPreferenceManager() {
		if (preferenceManager == null) {
			preferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
		}
		return preferenceManager;
	}

	public void setPreferenceScreen(PreferenceScreen screen) {
		preferenceScreen = screen;
		if (listView != null) {
			screen.bind(listView);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = new ListView(getActivity());
		listView.setId(android.R.id.list);
		if (preferenceScreen != null) {
			preferenceScreen.bind(listView);
		}
		return listView;
	}
}

package zentera.application;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lists the files on storage whose extension is one of "extra-file-extensions" and returns the
 * picked one as the result's data Uri.
 */
public class DocumentSelectActivity extends ZenteRaActivity {

	private static final String TAG = "DocumentSelectActivity";

	private ArrayAdapter<File> mAdapter;
	private List<String> mExtensions = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.document_select_activity);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle(R.string.select_document);

		List<String> extensions = getIntent().getStringArrayListExtra("extra-file-extensions");
		if (extensions != null)
			for (String ext : extensions)
				mExtensions.add("." + ext.toLowerCase(Locale.US));

		ListView list = (ListView) findViewById(R.id.documents_list);
		list.setEmptyView(findViewById(R.id.documents_empty));
		mAdapter = new ArrayAdapter<File>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				File file = getItem(position);
				((TextView) v.findViewById(android.R.id.text1)).setText(file.getName());
				((TextView) v.findViewById(android.R.id.text2)).setText(file.getParent() + "  " + Formatter.formatShortFileSize(getContext(), file.length()));
				return v;
			}
		};
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent result = new Intent();
				result.setData(Uri.fromFile(mAdapter.getItem(position)));
				setResult(RESULT_OK, result);
				finish();
			}
		});
		new ScanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Environment.getExternalStorageDirectory());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private boolean accepts(File file) {
		String name = file.getName().toLowerCase(Locale.US);
		for (String ext : mExtensions)
			if (name.endsWith(ext))
				return true;
		return mExtensions.isEmpty();
	}

	private void scan(File dir, List<File> found) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			// hidden folders hold caches and app data, not documents
			if (file.getName().startsWith("."))
				continue;
			if (file.isDirectory())
				scan(file, found);
			else if (accepts(file))
				found.add(file);
		}
	}

	private class ScanTask extends AsyncTask<File, Void, List<File>> {

		@Override
		protected List<File> doInBackground(File... roots) {
			List<File> found = new ArrayList<File>();
			for (File root : roots)
				if (root != null)
					scan(root, found);
			Collections.sort(found, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			return found;
		}

		@Override
		protected void onPostExecute(List<File> found) {
			mAdapter.clear();
			mAdapter.addAll(found);
		}
	}
}

/*
 * Shows one chat message together with the contacts who have read it and those it was delivered
 * to. onCreate takes the message from the intent, attaches an adapter over rows and calls
 * loadReceipts. That method appends a spacer and the message row, queries receipt properties
 * twice, and appends a section framed by spacers for each non-empty result. Rows are built once,
 * and the adapter hands each position to its Row object to produce the view.
 */
package zentera.application;

import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.Receipt;
import zentera.application.chat.messages.contract.PropertiesWithUserContract;
import zentera.application.ui.chat.receipts.EmptyRow;
import zentera.application.ui.chat.receipts.MessageRow;
import zentera.application.ui.chat.receipts.Row;
import zentera.application.ui.chat.receipts.SectionRow;
import zentera.application.utilis.Images.ImageLoader;
import zentera.application.utilis.Log;

@Deprecated
public class MessageInfoActivity extends ZenteRaActivity {

	private static final String TAG = "MessageInfoActivity";

	// The receipts are stored as receipt / displayed rows of Properties: read them as the receipts' columns
	private static final String[] RECEIPTS_COLUMNS = new String[] { "*", "Properties_ID AS Receipts_ID",
			"Properties_UID_MESSAGE AS Receipts_UID_MESSAGE", "Properties_UID_DOMAIN AS Receipts_UID_DOMAIN",
			"Properties_JABBERID AS Receipts_JABBERID", "Properties_TIMESTAMP AS Receipts_TIMESTAMP",
			"CASE Properties_PROPERTY_KEY WHEN 'displayed' THEN 48 WHEN 'receipt' THEN 16 ELSE 0 END AS Receipts_STATUS" };

	private ListView messageInfosListView;

	private MessageInfosAdapter mMessageInfosAdapter;

	/**
	 * Rows shown by the list in order; the adapter reads this list directly, and it is only
	 * appended to in loadReceipts.
	 */
	private List<Row> rows = new ArrayList<Row>();

	private ChatMessage mMessage;

	private ImageLoader mImageLoader;

	@Override
	protected void onCreate(Bundle savedInstance) {

		super.onCreate(savedInstance);

		setContentView(R.layout.message_info_layout);

		mActionBar.setDisplayHomeAsUpEnabled(true);

		mMessageInfosAdapter = new MessageInfosAdapter();

		messageInfosListView = (ListView) findViewById(R.id.message_infos_list);
		messageInfosListView.setAdapter(mMessageInfosAdapter);

		// loadReceipts dereferences this message straight away, so the intent must carry it.
		mMessage = (ChatMessage) getIntent().getParcelableExtra("extra-chat-message");

		mImageLoader = new ImageLoader(this);

		loadReceipts();
	}

	/**
	 * Builds two sections from the receipts, reads first, then deliveries. A section and its
	 * spacer rows are added only when it has receipts.
	 */
	private void loadReceipts() {

		// Added Header
		rows.add(new EmptyRow(this));
		rows.add(new MessageRow(this, mMessage, mImageLoader));

		String selection = null;
		String sortOrder = null;

		// Columns come from RECEIPTS_COLUMNS, where a 'displayed' property maps to status 48 and a
		// 'receipt' property to 16. Masking with 32 keeps only displayed rows (48 & 32 = 32, while
		// 16 & 32 = 0).
		selection = "(Receipts_STATUS & ? ) != 0 AND ";
		selection += "Receipts_UID_MESSAGE = ? AND ";
		selection += "Receipts_UID_DOMAIN = ? ";

		List<String> selectionArgs = new ArrayList<String>();

		Log.d(TAG, "loadReceipts uid " + mMessage.getUid() + "@" + mMessage.getUidDomain());

		selectionArgs.add(String.valueOf(32));
		selectionArgs.add(String.valueOf(mMessage.getUid()));
		selectionArgs.add(mMessage.getUidDomain());

		// Remove the sender
		if (mMessage.getContextJid() != null) {
			// Excludes receipts from the message's context jid; when there is no context jid, no
			// jid is excluded.
			selection += " AND Receipts_JABBERID != ? ";
			selectionArgs.add(mMessage.getContextJid().getJidName());
		}

		selection += " AND Receipts_JABBERID IS NOT NULL AND ";

		selection += "Receipts_STATUS > 0 ";

		sortOrder = "Receipts_TIMESTAMP DESC ";

		Cursor c = getContentResolver().query(PropertiesWithUserContract.CONTENT_URI, RECEIPTS_COLUMNS, selection,
				selectionArgs.toArray(new String[selectionArgs.size()]), sortOrder);

		// These are the readers, newest first by timestamp; the section is skipped entirely when
		// the array is empty.
		Receipt[] displaiedReceipts = Receipt.createReceiptsWithUser(c);

		if (displaiedReceipts.length > 0) {
			rows.add(new EmptyRow(this));
			rows.add(new SectionRow(this, displaiedReceipts, R.string.readed_by,
					R.drawable.ic_visibility_white_48dp, mImageLoader));
			rows.add(new EmptyRow(this));
			mMessageInfosAdapter.notifyDataSetChanged();
		}

		// Masking with 16 matches both property kinds (16 & 16 and 48 & 16 are both nonzero), so
		// the delivery section also lists every contact that has read the message.
		selection = "(Receipts_STATUS & ? ) != 0 AND ";
		selection += "Receipts_UID_MESSAGE = ? AND ";
		selection += "Receipts_UID_DOMAIN =? ";

		selectionArgs.clear();

		selectionArgs.add(String.valueOf(16));
		selectionArgs.add(String.valueOf(mMessage.getUid()));
		selectionArgs.add(mMessage.getUidDomain());

		// Remove the sender
		if (mMessage.getContextJid() != null) {
			selection += " AND Receipts_JABBERID != ? ";
			selectionArgs.add(mMessage.getContextJid().getJidName());
		}

		selection += " AND Receipts_JABBERID IS NOT NULL ";

		// Ascending status puts a contact's 'receipt' row (16) before its 'displayed' row (48), so
		// when both exist the row kept per jid below is the delivery one, the newest of that kind.
		sortOrder = "Receipts_STATUS ASC, Receipts_TIMESTAMP DESC ";

		c = getContentResolver().query(PropertiesWithUserContract.CONTENT_URI, RECEIPTS_COLUMNS, selection,
				selectionArgs.toArray(new String[selectionArgs.size()]), sortOrder);

		Receipt[] receivedReceiptsAll = Receipt.createReceiptsWithUser(c);

		List<Receipt> acceptedReceipt = new ArrayList<Receipt>();

		List<String> jids = new ArrayList<String>();

		// keep only the first receipt per jid
		for (Receipt received : receivedReceiptsAll) {
			// The first occurrence of a jid wins; later rows for the same jid are skipped.
			if (!jids.contains(received.getJid())) {
				jids.add(received.getJid());
				acceptedReceipt.add(received);
			}
		}

		if (acceptedReceipt.size() > 0) {
			rows.add(new EmptyRow(this));
			rows.add(new SectionRow(this, acceptedReceipt.toArray(new Receipt[acceptedReceipt.size()]),
					R.string.delivered_to, R.drawable.ic_done_all_white_48dp, mImageLoader));
			rows.add(new EmptyRow(this));
			mMessageInfosAdapter.notifyDataSetChanged();
		}

		mMessageInfosAdapter.notifyDataSetChanged();

	}

	/*
	 * Options menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private class MessageInfosAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return rows.size();
		}

		@Override
		public Row getItem(int position) {

			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Each Row builds its own view from the position and the recycled view, so the adapter
			// does no inflation of its own.
			return getItem(position).getView(position, convertView, parent);
		}

	}

}

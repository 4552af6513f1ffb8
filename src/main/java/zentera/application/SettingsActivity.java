/*
 * Shows a settings screen whose switches read and write shared preferences for chat and call
 * blocking, muting, notification text, automatic archiving and display notices. Two arrows expand
 * or collapse the chat and call sub-sections. Simple options are saved directly by their
 * listeners. The chat and call block switches start an AsyncTask that first calls the web API.
 * Only if the server answers HTTP 200 does that task save the preference and rewrite the acl
 * column of every local zenteraUser row. The display option runs on a plain thread that adds or
 * removes a key_hide_display property per contact.
 */
package zentera.application;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import zentera.application.chat.messages.Conversation;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ContextProperty;
import zentera.application.contacts.contract.ContextPropriertiesContract;
import zentera.application.contacts.contract.ZenteraUserContract;
import zentera.application.database.DatabaseHelper;
import zentera.application.network.WebAPI;
import zentera.application.network.WebAPI.JENABLE_MODE;
import zentera.application.ui.contacts.ContactsRowSet;
import zentera.application.utilis.Log;

public class SettingsActivity extends ZenteRaActivity {
	private static final String TAG = "SettingsActivity";
	private ImageView chatSettingsArrow;
	private ImageView callSettingsArrow;
	private LinearLayout chatSubLayout, callSubLayout;
	private Switch blockChatSwitch;
	private Switch muteChatSwitch;
	private Switch archiveConversationsSwitch;
	private Switch blockCallsSwitch;
	private Switch sendDisplaySwitch;
	private Switch textInNotificationSwitch;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.single_settings_layout);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		// findViews also calls bindViews, so every switch is populated and wired once the layout
		// is inflated.
		findViews();
	}

	private void findViews() {
		this.chatSettingsArrow = (ImageView) findViewById(R.id.setting_chat_arrow);
		this.callSettingsArrow = (ImageView) findViewById(R.id.setting_call_arrow);
		this.chatSubLayout = (LinearLayout) findViewById(R.id.settings_chat_sub);
		this.callSubLayout = (LinearLayout) findViewById(R.id.settings_call_sub);
		this.blockChatSwitch = (Switch) findViewById(R.id.block_chat_switch);
		this.muteChatSwitch = (Switch) findViewById(R.id.mute_chat_switch);
		this.archiveConversationsSwitch = (Switch) findViewById(R.id.archive_conversation_switch);
		this.textInNotificationSwitch = (Switch) findViewById(R.id.show_notification_switch);
		this.sendDisplaySwitch = (Switch) findViewById(R.id.send_display_switch);
		this.blockCallsSwitch = (Switch) findViewById(R.id.block_call_switch);
		bindViews();
	}

	/**
	 * Every setChecked call here comes before the matching listener is registered, so filling in
	 * the saved state does not write preferences or start a network task.
	 */
	private void bindViews() {

		// The chat and call arrows use opposite ternary orders but the same rule: an up arrow when
		// the section is visible, a down arrow otherwise.
		this.chatSettingsArrow.setImageResource(this.chatSubLayout.getVisibility() == View.VISIBLE ? R.drawable.ic_keyboard_arrow_up_white_48dp
				: R.drawable.ic_keyboard_arrow_down_white_48dp);
		this.callSettingsArrow.setImageResource(this.callSubLayout.getVisibility() != View.VISIBLE ? R.drawable.ic_keyboard_arrow_down_white_48dp
				: R.drawable.ic_keyboard_arrow_up_white_48dp);
		// The block switches show the inverse of the enabled preferences, and those default to
		// true, so a fresh install shows both switches off.
		this.blockChatSwitch.setChecked(!isDefaultChatEnabled());
		this.blockCallsSwitch.setChecked(!isDefaultCallEnabled());
		this.archiveConversationsSwitch.setChecked(ZenteraConfigurationManager.getPreferenceBooleanValue(this, "automatic-archive-conversation", false));
		this.sendDisplaySwitch.setChecked(areDisplayedEnabled());
		this.chatSettingsArrow.setOnClickListener(new ArrowClickListener(this.chatSubLayout, this.chatSettingsArrow));
		this.callSettingsArrow.setOnClickListener(new ArrowClickListener(this.callSubLayout, this.callSettingsArrow));
		this.blockChatSwitch.setOnCheckedChangeListener(new ChatSwitchChangedListener());
		this.blockCallsSwitch.setOnCheckedChangeListener(new CallSwitchChangedListener());
		this.archiveConversationsSwitch.setOnCheckedChangeListener(new AutomatichArchiveChangedListener());
		this.muteChatSwitch.setChecked(isMute());
		this.textInNotificationSwitch.setChecked(isTextNotificationHide());
		this.muteChatSwitch.setOnCheckedChangeListener(new MuteSwitchChangedListener());
		this.textInNotificationSwitch.setOnCheckedChangeListener(new HideTextNotificationChangedListener());
		this.sendDisplaySwitch.setOnCheckedChangeListener(new SendDisplayChangeListener());
	}

	/**
	 * Treats the action-bar home button as back by finishing this activity; other items go to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			retValue = true;
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}
		return retValue;
	}

	/**
	 * One instance is built per section; each click flips the section between VISIBLE and GONE and
	 * swaps the arrow to match.
	 */
	private class ArrowClickListener implements OnClickListener {
		private LinearLayout subLayout;
		private ImageView arrowImageView;

		public ArrowClickListener(LinearLayout subLayout, ImageView arrowImageView) {
			super();
			this.subLayout = subLayout;
			this.arrowImageView = arrowImageView;
		}

		@Override
		public void onClick(View view) {
			if (this.subLayout.getVisibility() == View.VISIBLE) {
				this.subLayout.setVisibility(View.GONE);
				this.arrowImageView.setImageResource(R.drawable.ic_keyboard_arrow_down_white_48dp);
			} else {
				this.subLayout.setVisibility(View.VISIBLE);
				this.arrowImageView.setImageResource(R.drawable.ic_keyboard_arrow_up_white_48dp);
			}
		}

	}

	private class CallSwitchChangedListener implements OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The isChecked argument is ignored; the requested value is the negation of the stored
			// preference, so each change asks the server to flip the current state.
			new AClTask(JENABLE_MODE.DIAL, !isDefaultCallEnabled()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		}
	}

	private class ChatSwitchChangedListener implements OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			new AClTask(JENABLE_MODE.CHAT, !isDefaultChatEnabled()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		}
	}

	/**
	 * The one-minute threshold (60000 ms) is written on every toggle, whether archiving is being
	 * turned on or off.
	 */
	private class AutomatichArchiveChangedListener implements OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			ZenteraConfigurationManager.setPreferenceBooleanValue(SettingsActivity.this, "automatic-archive-conversation", isChecked);
			ZenteraConfigurationManager.setPreferenceLongValue(SettingsActivity.this, "archive-thgreshold", DateUtils.MINUTE_IN_MILLIS);
		}
	}

	private class MuteSwitchChangedListener implements OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The switch means muted, so ringing is stored as its inverse.
			ZenteraConfigurationManager.setPreferenceBooleanValue(SettingsActivity.this, "default-ringing-enabled", !isChecked);
			if (!isChecked) {
				// the default-notification-text preference is left unchanged here
				ZenteraConfigurationManager.setPreferenceBooleanValue(SettingsActivity.this, "default-show-notification", true);
			} else {

				// When muting, the user chooses by dialog whether notifications still show: yes
				// stores true, no stores false.
				DialogCallbackHandler hanlder = new DialogCallbackHandler() {

					@Override
					public void positiveAction() {
						ZenteraConfigurationManager.setPreferenceBooleanValue(SettingsActivity.this, "default-show-notification", true);
					}

					@Override
					public void negativeAction() {
						ZenteraConfigurationManager.setPreferenceBooleanValue(SettingsActivity.this, "default-show-notification", false);
					}
				};
				showDialog(getString(R.string.attention), getString(R.string.show_notifications_ask), hanlder, getString(R.string.yes), true,
						getString(R.string.no));
			}
		}
	}

	private class HideTextNotificationChangedListener implements OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Stored inverted, like mute: the switch means hide the text, and the preference means
			// show it.
			ZenteraConfigurationManager.setPreferenceBooleanValue(SettingsActivity.this, "default-notification-text-enabled", !isChecked);
		}
	}

	private boolean isDefaultCallEnabled() {
		return ZenteraConfigurationManager.getPreferenceBooleanValue(this, "default-enabled-calls", true);
	}

	private boolean isMute() {
		return !ZenteraConfigurationManager.getPreferenceBooleanValue(this, "default-ringing-enabled", true);
	}

	public boolean isTextNotificationHide() {
		return !ZenteraConfigurationManager.getPreferenceBooleanValue(this, "default-notification-text-enabled", true);
	}

	public boolean areDisplayedEnabled() {
		return ZenteraConfigurationManager.getPreferenceBooleanValue(this, "default-displayed-enabled", true);
	}

	private boolean isDefaultChatEnabled() {
		return ZenteraConfigurationManager.getPreferenceBooleanValue(this, "default-enabled-chat", true);
	}

	/**
	 * Detaching the listener before setChecked stops the programmatic change from firing
	 * onCheckedChanged and starting another AClTask.
	 */
	private void resetSwitch(Switch sw, boolean checked, OnCheckedChangeListener listener) {
		sw.setOnCheckedChangeListener(null);
		sw.setChecked(checked);
		sw.setOnCheckedChangeListener(listener);
	}

	/**
	 * Holds the mode and the target enabled value; doInBackground calls the server, and
	 * onPostExecute either does nothing (success) or rolls the switch back and reports an error.
	 */
	private class AClTask extends AsyncTask<Void, Boolean, Boolean> {
		private JENABLE_MODE mode;
		private boolean enable;
		private ContactsRowSet loadedcontact = null;
		private Conversation loadedConv[] = null;

		public AClTask(final JENABLE_MODE mode, final boolean enable) {
			this.mode = mode;
			this.enable = enable;
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog is kept in a field rather than a local so that onPostExecute can
			// dismiss it.
			progress = ProgressDialog.show(SettingsActivity.this, getString(R.string.wait_label), getString(R.string.operation_in_progress));
		}

		@Override
		protected Boolean doInBackground(final Void... params) {

			boolean retValue = false;
			// Any status other than HTTP_OK counts as failure, and then no local preference or
			// database change is made.
			if (WebAPI.jEnable(SettingsActivity.this, this.mode, this.enable, new ArrayList<>()) == HttpURLConnection.HTTP_OK) {
				retValue = true;
			}
			if (retValue) {
				// load All
				updateAlls();
				localLoadContacts();
			}
			return retValue;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
			// On failure the preference is still unchanged, so re-reading it puts the switch back
			// to its state before the user's tap.
			if (!result) {
				if (this.mode == JENABLE_MODE.CHAT) {
					resetSwitch(blockChatSwitch, !isDefaultChatEnabled(), new ChatSwitchChangedListener());
				} else if (this.mode == JENABLE_MODE.DIAL) {
					resetSwitch(blockCallsSwitch, !isDefaultCallEnabled(), new CallSwitchChangedListener());
				}
				// The error dialog has no callback handler, only an OK button.
				showDialog(getString(R.string.attention), getString(R.string.generic_error), null, getString(android.R.string.ok));
			}
		}

		/**
		 * Saves the preference and builds one UPDATE that applies to every zenteraUser row; chat
		 * mode works on the 2 bit of acl and dial mode on the 1 bit.
		 */
		private void updateAlls() {
			final String query;
			if (this.mode == JENABLE_MODE.CHAT) {
				// set pref
				ZenteraConfigurationManager.setPreferenceBooleanValue(SettingsActivity.this, "default-enabled-chat", this.enable);
				// Enabling ORs the bit in and disabling ANDs with its complement; for example, acl
				// 3 with chat disabled becomes 3 & ~2 = 1, and acl 1 with chat enabled becomes 1 |
				// 2 = 3.
				query = "UPDATE  zenteraUser SET acl = acl" + (this.enable ? "|" : "& ~") + 2;
			} else if (this.mode == JENABLE_MODE.DIAL) {
				// set pref
				ZenteraConfigurationManager.setPreferenceBooleanValue(SettingsActivity.this, "default-enabled-calls", this.enable);
				query = "UPDATE  zenteraUser SET acl = acl" + (this.enable ? "|" : "& ~") + 1;
			} else {
				// set pref
				ZenteraConfigurationManager.setPreferenceBooleanValue(SettingsActivity.this, "default-enabled-chat", this.enable);
				ZenteraConfigurationManager.setPreferenceBooleanValue(SettingsActivity.this, "default-enabled-calls", this.enable);
				if (this.enable) {
					// In any other mode both preferences are set together, and acl is overwritten
					// with 3 (both bits) or 0 rather than masked.
					query = "UPDATE  zenteraUser SET acl = (1|2)";
				} else {
					query = "UPDATE  zenteraUser SET acl = 0";
				}
			}
			// Runs on the AsyncTask worker thread; notifyChange afterwards makes observers of the
			// zenteraUser URI reload.
			DatabaseHelper.getInstance(SettingsActivity.this).getDatabase().execSQL(query);
			getContentResolver().notifyChange(ZenteraUserContract.CONTENT_URI, null);
		}

		private void localLoadContacts() {
		}
	}

	/**
	 * Turning the option on applies at once; turning it off first shows a warning, and only its
	 * positive button applies the change.
	 */
	private class SendDisplayChangeListener implements OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
			if (!isChecked) {

				DialogCallbackHandler hanlder = new DialogCallbackHandler() {

					@Override
					public void positiveAction() {
						setChange(isChecked);
					}

					@Override
					public void negativeAction() {
						//nothing
					}
				};
				showDialog(getString(R.string.attention), getString(R.string.displayed_alert_text), hanlder, getString(android.R.string.ok));

			} else {
				setChange(isChecked);
			}

		}

		/**
		 * The progress dialog is shown on the UI thread before the worker starts; the worker's
		 * finally block dismisses it.
		 */
		private void setChange(final boolean isChecked) {
			final ProgressDialog progressDialog = ProgressDialog.show(SettingsActivity.this,
					getString(R.string.wait_label), getString(R.string.operation_in_progress));
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try{
						// The preference is written before the per-contact rows, so it changes
						// even if the query or delete below throws.
						ZenteraConfigurationManager.setPreferenceBooleanValue(SettingsActivity.this, "default-displayed-enabled", isChecked);
						if (!isChecked) {// mark every other jid with key_hide_display
							// Selects every contact jid except the two fixed values passed as
							// arguments.
							String selection="jid NOT IN (?,?) ";
							String []selArgs={"ffffffffffffffffffffffffffffffff","eeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee"};
							Cursor getAll=getContentResolver().query(ZenteraUserContract.CONTENT_URI, new String[]{"jid"}, selection, selArgs, null);
							if(getAll!=null){
								while (getAll.moveToNext()) {
									// Each selected contact gets a key_hide_display property of
									// "1" stamped with the current time.
									SavePropierty(getAll.getString(0),"key_hide_display", "1", System.currentTimeMillis());
								}
								getAll.close();
							}
							
						}else{
							// Turning the option back on deletes every key_hide_display row for
							// all contacts in one call, not just those added by the loop above.
							String selection="key = ? ";
							String []selArgs={"key_hide_display"};
							getContentResolver().delete(ContextPropriertiesContract.CONTENT_URI, selection, selArgs);
						}
					}catch(Exception ex){
						// Failures are only logged; the return here does not skip the finally
						// block, so the dialog is still dismissed.
						Log.e(TAG, "setChange Exception "+ex.getLocalizedMessage());
						return;
					}finally{
						// The dismissal is posted to the UI thread because this block runs on the
						// worker thread.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Any exception from dismiss is swallowed.
								try{
									progressDialog.dismiss();
								}catch(Exception ex){
									
								}
								
							}
						});
						
					}
												
				}
			}).start();
	 	}
		
		/**
		 * Catches per-row save failures, so one contact that fails to save does not stop the loop
		 * over the remaining contacts.
		 */
		private void SavePropierty(String jid,String key,String value,long ts){
			ContextProperty cp=new ContextProperty(jid,key,value,ts);
			try {
				cp.saveInDatabase(SettingsActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

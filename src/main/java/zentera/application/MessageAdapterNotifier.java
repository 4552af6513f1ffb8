/*
 * Runnable that notifies the given ChatActivity's message adapter; adapters must be notified on
 * the UI thread.
 */
package zentera.application;

// Refreshes the chat's message list
class MessageAdapterNotifier implements Runnable
{
    final ChatActivity activity;

    MessageAdapterNotifier(ChatActivity activity) 
    { 
        this.activity = activity; 
    }

    @Override
	public void run()
    {
		activity.mMessageAdapter.notifyDataSetChanged();
	}
}

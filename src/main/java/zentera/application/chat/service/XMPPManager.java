/*
 * Declares the chat service contract: opening the connection, sending, forwarding and resending
 * messages, raw stanzas and IQ requests, publishing presence, downloading media, and pushing
 * changed chattables, conversations, users and contacts to the service. Only signatures are given
 * here, so call order and threading are set by whichever class implements it.
 */
package zentera.application.chat.service;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;

import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.ChatMessageMedia;
import zentera.application.chat.messages.Chattable;
import zentera.application.chat.messages.Conversation;
import zentera.application.chat.messages.tasks.MediaDownloaderTask;
import zentera.application.chat.messages.tasks.WorkerTask;
import zentera.application.contacts.Contact;
import zentera.application.contacts.ZenteraUser;

public interface XMPPManager {

    /**
     * Reports the outcome as a boolean and may also throw, so callers must handle both a false
     * result and an exception.
     */
    public boolean connect() throws Exception;




    public void ResetReconnectionTimer();

    /**
     * Unlike forwardMessage, which returns nothing, this hands a WorkerTask back to the caller for
     * the new message.
     */
    public WorkerTask sendMessage(final ChatMessage msg); //da usare per inviare un nuovo messaggio

    public void forwardMessage(final ChatMessage msg, final String jid);

    public void setupResendingTask(final ChatMessage msg); //da usare per impostare un processo di reinvio del messaggio NON ACKNOWLEDGED

    public void setupDeletingTimer(final ChatMessage msg);//da usare per impostare un processo di eliminazione del messaggio ACKNOWLEDGED

    public void setupDestructionTimers(); //da usare nell'inizializzazione delle classi

    public void clearMyOnlinePresence();

    public void sendDisplayedNotification(Chattable contact);

    public void sendOnlinePresence();

    public void updateMyOnlinePresence(Presence.Type presenceType);

    public boolean PingMyServer();


    /**
     * Sends the given IQ and returns an IQ as its result; failures reach the caller as exceptions.
     */
    public IQ sendIQForResult(final IQ iq) throws Exception;


    public MediaDownloaderTask downloadMediaMessage(final ChatMessageMedia cmm);



    public long getLastActivity(Chattable c);

    public Conversation[] getSortedConversationSet( String query);



    public void setupDeviceUtilities(); //da usare nell'inizializzazione delle classi

    /**
     * Declares a checked Exception while sendAsyncPacket declares none, so only this variant can
     * report a failure to the caller by throwing.
     */
    public void sendPacket(final Stanza st) throws Exception;
    public void sendAsyncPacket(final Stanza st);


    public boolean canChat(); // per identificare se è possibile ora scambiare messaggi


    public void startRubricaUpdate(final long timeToStartDelay);

    public void updatePubsub();




    public void reloadPropertties();
    public void updateChattables(final Chattable[] chattables);
    /**
     * Overload with an auto_created flag, next to the plain form and the restore variant below;
     * all three take a whole array of conversations.
     */
    public void addNewConversations(final Conversation[] conversations, final boolean auto_created);
    public void updateConversations(final Conversation... conversations);
    public void updateConversationForChattable(final Chattable chattable);


    public void addNewConversations(final Conversation[] conversations);
    public void addNewConversationsFromRestore(final Conversation[] conversations);

    public void updateZenteraUsers(final ZenteraUser[] chattables, final boolean insert);
    public void updateContacts(final Contact[] contacts);



    public Chattable getActualChattable();
}

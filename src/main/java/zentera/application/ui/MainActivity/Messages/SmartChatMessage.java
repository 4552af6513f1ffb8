/*
 * Holds one chat-list row (a message plus its chat partner) and answers display questions about
 * it. SmartChatMessageFactory fills the fields from a cursor row. The status bitmask drives the
 * delivery and read checks. A non-null contextJid switches the per-chat lookups from the
 * one-to-one user to the group. Subclasses override the media and compact-representation hooks,
 * which here describe a plain message, and getText decrypts the stored text when ttl is positive.
 */
package zentera.application.ui.MainActivity.Messages;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import org.jivesoftware.smack.util.StringUtils;

import zentera.application.BaseApplication;
import zentera.application.R;
import zentera.application.chat.messages.Chattable;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.configuration.MCrypt;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.contract.ZenteraUserContract;
import zentera.application.contacts.contract.ZenteraUserWithAssociatedInfosAndContactsContract;
import zentera.application.contacts.groups.GroupChat;
import zentera.application.contacts.groups.contract.GroupChatContract;
import zentera.application.mood.MoodManager;
import zentera.application.utilis.Utils;

public class SmartChatMessage {
    private String alias;
    private String senderAlias;
    private String text;

    public long messageID;
    public int mediaServer;
    /**
     * Bitmask of ChatMessageContract STATUS_ flags; -1 counts as outbound, and every flag test
     * guarded by status!=-1 returns false for it.
     */
    public int status;
    public int unreadCount;
    public int unreadNotificaitions;
    public String domain;
    public String contextJid;
    public String interlocutorJid;
    public long sortingTimestamp;
    public MoodManager.Moods zenteraUserMood;
    public int userAcl;
    public int groupAcl;
    /**
     * A positive value marks the stored text as encrypted; the factory reads 0 when the column is
     * null.
     */
    public long ttl;
    /**
     * Built for every instance with the key from ZenteraConfigurationManager, so
     * BaseApplication.application must already be set when a message is created.
     */
    protected MCrypt mCrypt=new MCrypt(ZenteraConfigurationManager.GetNkey(BaseApplication.application));

    public boolean isOutbound(){
        // A status of -1 counts as outbound without testing any bit.
        return status==-1 || (status& ChatMessageContract.STATUS_OUTBOUND) != 0;
    }

    public boolean hasTime(){
        // Inbound messages always show a time; outbound ones only once acknowledged or receipted.
        return !isOutbound() || isAcked() || isReceipied();
    }

    public boolean isFirst(){
        return status!=-1 && (status & ChatMessageContract.STATUS_FIRST_FOR_CONTEXT) != 0;
    }
    public boolean isSending(){
        return status!=-1 && (status & ChatMessageContract.STATUS_SENDING) != 0;
    }
    public boolean isDeliveryFailed(){
        return status!=-1 && (status & ChatMessageContract.STATUS_NEGATIVE_ACK) != 0;
    }

    public boolean isDisplayedAllowed() {
        return status!=-1  && (status & ChatMessageContract.STATUS_NO_DISPLAYED) == 0;
    }

    public boolean isAcked(){
        return status!=-1 && (status& ChatMessageContract.STATUS_ACKED) != 0;
    }

    public boolean isAlmostAcked(){
        // Compares the whole value rather than one bit: any non-negative status with a bit worth 8
        // or more set passes, while -1 fails.
        return (status>=0x8);
    }

    public boolean isReceipied(){
        return status!=-1 && (status & ChatMessageContract.STATUS_RECEIPTED) != 0;
    }

    public boolean isReadedByReceiver(){
        return status!=-1 && (status & ChatMessageContract.STATUS_READED_FROM_RECEIVER) != 0;
    }

    public boolean isUnreaded() {
        // There is no -1 guard here; every bit of -1 is set, so such a status reads as read.
        return (status & ChatMessageContract.STATUS_READED) == 0 ;
    }

    public boolean isCancelledByUser() {
        return (status & ChatMessageContract.STATUS_CANCELLED_BY_USER) !=0;
    }

    /**
     * A plain message has no media and no compact form; subclasses override these hooks.
     */
    public boolean isMediaMessage(){
        return false;
    }

    public boolean requireCompactRapresentation(){
        return false;
    }


    public int getCompactIconRapresentation(){
        return 0;
    }

    public String getCompactLabelRes(Context context){
        return null;
    }


    public boolean hasProfileImage(Context context){
        return (contextJid!=null)? GroupChat.hasProfileImage(context,contextJid):ZenteraUser.hasProfileImage(context,interlocutorJid);
    }

    public Uri getProfileImageUri(Context context){
        return (contextJid!=null)? GroupChat.getProfileImageUri(context,contextJid):ZenteraUser.getProfileImageUri(context, interlocutorJid);
    }

    public Drawable getBackgroundDrawable(Context context){
        String alias = getInitilas(context);
        // Sums the character codes of the initials to pick a colour, so equal initials always get
        // the same background; for example "AB" gives 65+66=131, and null initials give 0.
        int value=0;
        for (int i = 0; alias!=null && i < alias.length(); i++)
            value += (int) alias.charAt(i);
        return new ColorDrawable(context.getResources().getColor(Utils.getBackgroundColor(value)));
    }

    public String getInitilas(Context context) {
        // The preview is built from the chat alias, not from senderAlias.
        return Utils.getAliasPreview(context,this.alias);
    }

    public MoodManager.Moods getUserMood(){
        // Group chats always report the GROUP mood instead of a user mood.
        return (contextJid!=null)?MoodManager.Moods.GROUP:zenteraUserMood;
    }

    public boolean isComposing() {
        return (contextJid!=null)? GroupChat.isComposing(contextJid):ZenteraUser.isComposing(interlocutorJid);
    }

    public String getComposingMessage(Context context) {
        return (contextJid!=null)? GroupChat.getComposingMessage(context,contextJid):context.getString(R.string.composing);
    }

    public boolean isOnShip(Context context) {
       // False without a domain; otherwise true when the domain differs, ignoring case, from the
       // fixed conference domain for groups or from the fixed user domain for one-to-one chats.
       return domain==null?false:((contextJid!=null)?!domain.equalsIgnoreCase("conference.chat.messenger.example"):!domain.equalsIgnoreCase("messenger.example"));
    }

    public boolean isChatAclEnabled(){
        // One-to-one chats test the user ACL bit and groups test the group status bit; the factory
        // supplies 1 and 2 when those columns are null.
        return (contextJid==null)?(userAcl & ZenteraUserContract.ACL_ENABLE_CHAT)!=0:(groupAcl & GroupChatContract.STATUS_ACL_CHAT_ENABLE)!=0;

    }

    public boolean isOnline() {
        // Groups are never reported online.
        return  (contextJid!=null)?false:ZenteraUser.isOnline(interlocutorJid);
    }

    public String getText() {
        // Null text reads as an empty string.
        String returnText=(text==null)?"":text;

        if (ttl>0) {
            try {
                // If decryption throws, the stored text is returned unchanged.
                returnText=mCrypt.decryptString(returnText);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return returnText;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Chattable buildChattable(Context context) {

        Chattable chattable=null;

        // Looks up the full chat partner by JID through the content provider: the group when
        // contextJid is set, otherwise the user. Only the first matching row is used, and the
        // result is null when nothing matches.
        if (contextJid!=null){
            Cursor gcCursor = context.getContentResolver().query(GroupChatContract.CONTENT_URI,null, "jabberid = ?",new String[]{contextJid},null,null);
            GroupChat[] tmpGroups=GroupChat.createGroupChats(gcCursor);
            if (tmpGroups.length>0)
                chattable=tmpGroups[0];
        }
        else
        {
            Cursor userCursor = context.getContentResolver().query(ZenteraUserWithAssociatedInfosAndContactsContract.CONTENT_URI,null, "zenteraUser_with_info_JID = ?",new String[]{interlocutorJid},null,null);
            ZenteraUser[] tmpZenteraUsers=ZenteraUser.createZenteraUserWithAssociatedInfosAndContacts(userCursor);
            if (tmpZenteraUsers.length>0)
                chattable=tmpZenteraUsers[0];
        }
        return chattable;
    }

    public String getAlias() {
        // A null alias reads as an empty string.
        return alias!=null?alias:"";
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String displyAlias(Context context) {
        String tmpCalculatedAlias=Utils.E164ToPhone(context,getAlias());
        // A null conversion result falls back to the raw alias.
        tmpCalculatedAlias=((tmpCalculatedAlias==null)?getAlias():tmpCalculatedAlias);
        return tmpCalculatedAlias;
    }

    public String getSenderAlias(Context context) {
        String tmpCalculatedAlias=Utils.E164ToPhone(context,senderAlias);
        // Unlike displyAlias, an empty result also falls back, and a null senderAlias yields an
        // empty string.
        if (StringUtils.isNullOrEmpty(tmpCalculatedAlias)){
            tmpCalculatedAlias=(senderAlias!=null)?senderAlias:"";
        }
        return tmpCalculatedAlias;
    }

    public void setSenderAlias(String senderAlias) {
        this.senderAlias = senderAlias;
    }
}

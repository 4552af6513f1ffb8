/*
 * Represents a chat message that carries a document file. It extends the media message with an
 * optional preview thumbnail, which is written to the parcel, stored in the "thumb" column and
 * sent as base64 inside an "m2" XML extension. Two row builders render the message: a plain one
 * for any Activity, and a chat one that shows the transfer state and wires the taps.
 * MediaActionClickListener handles those taps, starting, cancelling, resending or opening the
 * document. Running transfers are looked up by message id in the MediaSenderTask and
 * MediaDownloaderTask registries, and generateTask either reuses a running task or creates a new
 * document task.
 */
package zentera.application.chat.messages;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import org.apache.commons.lang.StringEscapeUtils;
import org.jivesoftware.smack.util.StringUtils;

import zentera.application.ChatActivity;
import zentera.application.R;
import zentera.application.ZenteRaActivity;
import zentera.application.chat.extensions.GenericExtensionsWithAttributes;
import zentera.application.chat.messages.tasks.DocumentDownloaderTask;
import zentera.application.chat.messages.tasks.DocumentSenderTask;
import zentera.application.chat.messages.tasks.MediaDownloaderTask;
import zentera.application.chat.messages.tasks.MediaSenderTask;
import zentera.application.chat.messages.tasks.WorkerTask;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.ui.CircularSeekBar;
import zentera.application.ui.chat.CustomReverseCountChronometer;
import zentera.application.utilis.FileSystemUtils;
import zentera.application.utilis.Images.ImageLoader;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

/**
 * Subclasses inherit the view, storage and transfer logic. The string from getMediaType serves
 * three roles: the shown type label, the "type" attribute of the m2 extension, and the extension
 * used to look up the MIME type when the file is opened.
 */
public abstract class ChatMessageDocument extends ChatMessageMedia {
    private static final String TAG = "ChatMessageDocument";
    /**
     * Optional thumbnail bytes and may be null. When null, createContentValues puts no "thumb"
     * column and prepareForXML adds no base64 value.
     */
    protected byte[] previewThumb;
    /**
     * Holds the extension last attached by prepareForXML. Keeping it lets a repeated call remove
     * the old copy before adding a new one, so the outgoing message never carries two m2
     * extensions.
     */
    protected GenericExtensionsWithAttributes m2Extension;

    protected ChatMessageDocument(long uid, String uidDomain, ContextualizableJid contextJid, ZenteraUser interlocutorJid, String messageBody, long creationTimeStamp, long sortingTimestamp, int status,
                                  String userLocation, String md5Media, Uri mediaUri, long fileSize, byte[] previewThumb, short mediaServer, long ttl, Long ttlBaseTs) {
        // All fields except the thumbnail are owned and stored by the media superclass.
        super(uid, uidDomain, contextJid, interlocutorJid, messageBody, creationTimeStamp, sortingTimestamp, status, userLocation, md5Media, mediaUri, fileSize, mediaServer, ttl, ttlBaseTs);
        this.previewThumb = previewThumb;
    }

    /**
     * Must read in the same order that writeToParcel writes: superclass fields first, then the
     * thumbnail array. A null array written by writeByteArray comes back as null from
     * createByteArray.
     */
    protected ChatMessageDocument(Parcel mParcel) {
        super(mParcel);
        previewThumb = mParcel.createByteArray();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written last so that it matches the read order in the Parcel constructor.
        dest.writeByteArray(previewThumb);
    }

    //Utilities
    /**
     * Colore in cui mostrare le icone di una particolare chat.
     */
    protected int getIconTintColor(Context context) {
        // Icons use the same color as the time text for the message's direction, so the outbound
        // and incoming colors stay consistent within a row.
        return context.getResources().getColor(isOutbound() ? R.color.chat_outbound_time_color : R.color.chat_incoming_time_color);
    }

    /**
     * The superclass row is saved first, then a separate media info record built from this
     * message. Any failure propagates to the caller. Returning this allows chained calls.
     */
    public ChatMessageDocument saveInDatabase(Context mContext) throws IllegalStateException, NullPointerException, Exception {
        super.saveInDatabase(mContext);
        ChatMessageMediaInfo mChatMessageMediaInfo = createMessageMediaInfo();
        mChatMessageMediaInfo.saveInDatabase(mContext);
        return this;
    }

    public ContentValues createContentValues() {
        ContentValues cv = super.createContentValues();
        // The key is left out entirely rather than stored as null when there is no thumbnail.
        if (previewThumb != null) {
            cv.put("thumb", previewThumb);
        }
        return cv;
    }

    /**
     * The md5 is checked before any extension is touched, so a document without an md5 throws and
     * leaves the previously attached m2 extension in place. The old m2 is removed before
     * super.prepareForXML runs, then a fresh one is built. Example: thumbnail null and fileSize 0
     * gives an m2 with only the type attribute and the md5 value.
     */
    @Override
    public void prepareForXML(Context context) {
        //media5Sum e'.obbligatorio per un documento.
        if (StringUtils.isNullOrEmpty(md5Media)) {
            throw new NullPointerException("md5 for document is null");
        }
        if (m2Extension != null) {
            removeExtension(m2Extension);
        }
        super.prepareForXML(context);
        m2Extension = new GenericExtensionsWithAttributes("m2", "http://toctocapp.com/m2");
        m2Extension.addAttribute("type", getMediaType());
        m2Extension.setValue("md5", md5Media);
        if (previewThumb != null) {
            // The thumbnail bytes travel inside the XML as text, encoded by Utils.byte2string64.
            String base64Thumb = Utils.byte2string64(previewThumb);
            m2Extension.setValue("base64", base64Thumb);
        }
        // A size of zero or less is treated as unknown and not sent.
        if (fileSize > 0) {
            m2Extension.setValue("size", String.valueOf(fileSize));
        }
        addExtension(m2Extension);
    }

    /**
     * Una vista in cui viene mostrato il messaggio in una delle liste. Questa e' una vista generica
     * dove gli elementi in comune con tutti i messaggi vengono settati, cosi' come lo sfondo che
     * dipende dalla direzione del messaggio.
     */
    @Override
    public View getView(Activity mActivity, int position, View view, ViewGroup parent, ImageLoader imageLoader) {
        // A new row is inflated on every call, with the layout chosen by direction. The view
        // argument passed in is replaced and not reused.
        view = mActivity.getLayoutInflater().inflate(isOutbound() ? R.layout.message_document_outbound_row : R.layout.message_document_incoming_row, parent, false);
        final TextView documentTitle = (TextView) view.findViewById(R.id.file_name);
        final TextView documentSize = (TextView) view.findViewById(R.id.file_size);
        final TextView documentType = (TextView) view.findViewById(R.id.file_type);
        final ImageView documentIcon = (ImageView) view.findViewById(R.id.document_icon);
        final CircularSeekBar documentProgress = (CircularSeekBar) view.findViewById(R.id.audio_progress_bar);
        final View nuvoletta = view.findViewById(R.id.media_message_wrapper);
        final TextView messageTime = (TextView) view.findViewById(R.id.message_time);
        final TextView senderAlias = (TextView) view.findViewById(R.id.chat_message_sender_alias);
        final RelativeLayout countLayout = (RelativeLayout) view.findViewById(R.id.countdown_wrapper);
        final ImageView timerImage = (ImageView) view.findViewById(R.id.timer_image);
        final ImageView bombIcon = (ImageView) view.findViewById(R.id.bomb_icon);
        final ImageView messageOption = (ImageView) view.findViewById(R.id.message_options);
        final RelativeLayout documentWrapper = (RelativeLayout) view.findViewById(R.id.document_info_wrapper);
        final CustomReverseCountChronometer countdownTimer = (CustomReverseCountChronometer) view.findViewById(R.id.countdown_text);
        // The options icon appears only when the configuration enables the social chat mode.
        messageOption.setVisibility(ZenteraConfigurationManager.useSocialChat() ? View.VISIBLE : View.GONE);
        // The bomb icon marks messages with a positive TTL; a TTL of 0 hides it.
        bombIcon.setVisibility(getTTL() > 0 ? View.VISIBLE : View.GONE);
        // This variant shows no transfer state, so the progress ring is always hidden.
        documentProgress.setVisibility(CircularSeekBar.INVISIBLE);
        documentTitle.setText(getText());
        // Example: fileSize 0 hides the size label entirely instead of showing a formatted "0".
        if (fileSize > 0) {
            documentSize.setText(Utils.formatFileSize(getFileSize()));
            documentSize.setVisibility(View.VISIBLE);
        } else {
            documentSize.setVisibility(View.GONE);
        }
        documentType.setText(getMediaType());
        if (isOutbound()) {
            // For outbound rows, the receipt icon also depends on whether an upload for this id is
            // currently registered.
            prepareReceipts(mActivity, (ImageView) view.findViewById(R.id.message_receipts), MediaSenderTask.isMediaExecuting(getId()));
        } else if ((getContextJidStr() != null) && (getInterlocutorJidStr() != null)) {
            senderAlias.setVisibility(View.VISIBLE);
            senderAlias.setText(StringEscapeUtils.unescapeJava(getInterlocutorAlias()));
            senderAlias.setTextColor(getIconTintColor(mActivity));
        } else {   //PER LE CHAT A DUE NON VIENE MOSTRATO IL MITTENTE
            // The document info block gets fresh wrap-content params with zero margins, replacing
            // those from the layout.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
            documentWrapper.setLayoutParams(params);
        }
        //ICONA E APPEARANCE
        documentIcon.setImageResource(R.drawable.ic_insert_drive_file_white_48dp);
        documentType.setVisibility(View.VISIBLE);
        documentIcon.setColorFilter(getIconTintColor(mActivity));
        documentIcon.setBackground(null);
        documentIcon.setPadding(0, 0, 0, 0);
        setupDate(mActivity, messageTime);
        // Shared properties are applied last, including the options icon passed in.
        prepareProperties(mActivity, position, view, messageOption);
        return view;
    }

    /**
     * Una vista in cui viene mostrato il messaggio in una delle liste. Questa e' una vista generica
     * dove gli elementi in comune con tutti i messaggi vengono settati, cosi' come lo sfondo che
     * dipende dalla direzione del messaggio.
     */
    @Override
    public View getView(ChatActivity chatActivity, int position, View view, ViewGroup parent, ImageLoader imageLoader, XMPPManager mXMPPManager) {
        // A fresh row is inflated by direction, as in the generic variant. The code below also
        // reflects upload or download state and attaches click handlers.
        view = chatActivity.getLayoutInflater().inflate(isOutbound() ? R.layout.message_document_outbound_row : R.layout.message_document_incoming_row, parent, false);
        final TextView documentTitle = (TextView) view.findViewById(R.id.file_name);
        final TextView documentSize = (TextView) view.findViewById(R.id.file_size);
        final TextView documentType = (TextView) view.findViewById(R.id.file_type);
        final ImageView documentIcon = (ImageView) view.findViewById(R.id.document_icon);
        final CircularSeekBar documentProgress = (CircularSeekBar) view.findViewById(R.id.audio_progress_bar);
        final View nuvoletta = view.findViewById(R.id.media_message_wrapper);
        final TextView messageTime = (TextView) view.findViewById(R.id.message_time);
        final TextView senderAlias = (TextView) view.findViewById(R.id.chat_message_sender_alias);
        final RelativeLayout countLayout = (RelativeLayout) view.findViewById(R.id.countdown_wrapper);
        final ImageView timerImage = (ImageView) view.findViewById(R.id.timer_image);
        final ImageView bombIcon = (ImageView) view.findViewById(R.id.bomb_icon);
        final ImageView messageOption = (ImageView) view.findViewById(R.id.message_options);
        final RelativeLayout documentWrapper = (RelativeLayout) view.findViewById(R.id.document_info_wrapper);
        final CustomReverseCountChronometer countdownTimer = (CustomReverseCountChronometer) view.findViewById(R.id.countdown_text);
        // The options icon appears only when the configuration enables the social chat mode.
        messageOption.setVisibility(ZenteraConfigurationManager.useSocialChat() ? View.VISIBLE : View.GONE);
        documentTitle.setText(getText());
        // Uses the size known before the on-disk lookup further down, so a size filled in from the
        // file appears only when the row is built again.
        if (fileSize > 0) {
            documentSize.setText(Utils.formatFileSize(getFileSize()));
            documentSize.setVisibility(View.VISIBLE);
        } else {
            documentSize.setVisibility(View.GONE);
        }
        documentType.setText(getMediaType());
        if (isOutbound()) {
            prepareReceipts(chatActivity, (ImageView) view.findViewById(R.id.message_receipts), MediaSenderTask.isMediaExecuting(getId()));
        } else if ((getContextJidStr() != null) && (getInterlocutorJidStr() != null)) {
            senderAlias.setVisibility(View.VISIBLE);
            senderAlias.setText(StringEscapeUtils.unescapeJava(getInterlocutorAlias()));
            senderAlias.setTextColor(getIconTintColor(chatActivity));
        } else {   //PER LE CHAT A DUE NON VIENE MOSTRATO IL MITTENTE
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
            documentWrapper.setLayoutParams(params);
        }
        setupDate(chatActivity, messageTime);
        // True when either registry holds a task for this id. This flag decides whether long-click
        // is attached and what a tap on the bubble does.
        boolean mediaIsInProgress = MediaSenderTask.isMediaExecuting(getId()) || MediaDownloaderTask.isMediaExecuting(getId());
        //documenti che non sono in corso di invio/download.
        documentType.setVisibility(View.GONE);
        WorkerTask mWTask;
        // Outbound messages only upload and incoming ones only download, so the registry is chosen
        // by direction.
        if (isOutbound()) {
            mWTask = MediaSenderTask.getMediaTask(getId());
        } else {
            mWTask = MediaDownloaderTask.getMediaTask(getId());
        }
        boolean mediaHasBeenDownloaded = MediaHasBeenDownloaded(chatActivity);
        documentIcon.setColorFilter(chatActivity.getResources().getColor(isOutbound() ? R.color.chat_outbound_time_color : R.color.chat_incoming_time_color));
        // When the file is present but its size was never recorded, the length is read from disk.
        // File.length gives 0 for a missing file, and any exception (for example a null media URI)
        // leaves fileSize unchanged.
        if ((mediaHasBeenDownloaded) && (fileSize == 0)) {
            try {
                File file = new File(getMediaUri().getPath());
                fileSize = file.length();
            } catch (Exception e) {
            }
        }
        // This padding is applied only in the circular-button states (download or upload); the
        // ready state resets it to 0.
        int paddingLeftRight = chatActivity.getResources().getDimensionPixelSize(R.dimen.chat_document_icon_padding);
        // A registered task that has not been cancelled shows the running state: a cancel icon for
        // uploads or a pause icon for downloads, with the progress ring visible. The ring is
        // handed to the task so it can update progress.
        if ((mWTask != null) && (!mWTask.hasBeenCancelled())) {
            documentIcon.setImageResource(isOutbound() ? R.drawable.ic_clear_white_48dp : R.drawable.ic_pause_white_48dp);
            documentProgress.setVisibility(View.VISIBLE);
            documentIcon.setColorFilter(chatActivity.getResources().getColor(R.color.toctocapp_white));
            documentIcon.setBackground(chatActivity.getResources().getDrawable(R.drawable.media_message_icon_circular_bg));
            mWTask.setCircularSeekBar(documentProgress);
        } else {
            documentProgress.setVisibility(View.INVISIBLE);
            // No local file yet means a download button.
            if (!mediaHasBeenDownloaded) {
                //Dobbiamo scaricare il file originale.
                documentIcon.setColorFilter(chatActivity.getResources().getColor(R.color.toctocapp_white));
                documentIcon.setBackground(chatActivity.getResources().getDrawable(R.drawable.media_message_icon_circular_bg));
                documentIcon.setPadding(paddingLeftRight, paddingLeftRight, paddingLeftRight, paddingLeftRight);
                documentIcon.setImageResource(R.drawable.ic_file_download_white_48dp);
            } else {
                // An outbound document whose file is local but whose mediaServer is 0 shows an
                // upload (retry) button. This happens when the message is not almost acked, or
                // when the user cancelled it.
                if ((isOutbound()) && (mediaServer == 0) && ((!isAlmostAcked()) || (isCancelledByUser()))) {
                    documentIcon.setImageResource(R.drawable.ic_file_upload_white_48dp);
                    documentIcon.setColorFilter(chatActivity.getResources().getColor(R.color.toctocapp_white));
                    documentIcon.setBackground(chatActivity.getResources().getDrawable(R.drawable.media_message_icon_circular_bg));
                    documentIcon.setPadding(paddingLeftRight, paddingLeftRight, paddingLeftRight, paddingLeftRight);
                } else {
                    // Side effect of rendering: the message is marked as available on the server.
                    // From then on, MediaActionClickListener treats a tap as opening or resending
                    // the file instead of uploading it.
                    mediaServer = 1;
                    //Mettiamo l'icona classica dei documenti.
                    documentIcon.setImageResource(R.drawable.ic_insert_drive_file_white_48dp);
                    documentType.setVisibility(View.VISIBLE);
                    documentIcon.setColorFilter(getIconTintColor(chatActivity));
                    documentIcon.setBackground(null);
                    documentIcon.setPadding(0, 0, 0, 0);
                }
            }
        }
        //Code for self destructing messages.
        setCountdownTimer(chatActivity, countLayout, countdownTimer, timerImage, bombIcon);
        prepareProperties(chatActivity, position, view, messageOption);
        // Long-click selection is offered only when no transfer is running.
        if (!mediaIsInProgress) {
            ChatMessage.CABLongClickListener mCABLongClickListener = new ChatMessage.CABLongClickListener(chatActivity, chatActivity.getMessagesBaseAdapter(), position, this);
            nuvoletta.setOnLongClickListener(mCABLongClickListener);
            view.setOnLongClickListener(mCABLongClickListener);
        }
        // documentIcon is passed as the icon the listener swaps between download, pause, upload
        // and cancel. No linear progress bar or size text is passed.
        View.OnClickListener documentActionOnClickListener = new MediaActionClickListener(chatActivity, mXMPPManager, null, documentIcon, documentProgress, null, position);
        if (!mediaIsInProgress) {
            //Implicito il messaggio non e' in upload ne in download.
            //Possiamo gestire l'apertura/chiusura dei messaggi.
            if (chatActivity.getMessagesBaseAdapter().getActionMode() != null) {
                view.setOnClickListener(documentActionOnClickListener);
                nuvoletta.setOnClickListener(documentActionOnClickListener);
            } else {
                nuvoletta.setOnClickListener(documentActionOnClickListener);
                view.setOnClickListener(null);
            }
        } else {
            //Abbiamo solo la possibilita di annullare il downlaod/upload.
            nuvoletta.setOnClickListener(documentActionOnClickListener);
            view.setOnClickListener(null);
        }
        return view;
    }

    /**
     * Questa e' l'immagine che indica la ricevuta di lettura di questo messaggio.
     */
    private void prepareReceipts(Context ctx, ImageView receiptView, boolean sendingOrDownloading) {
        // The checks run in priority order and the first match wins. A cancelled or failed message
        // shows the exclamation mark even if it was later marked as read. Read shows the eye icon
        // when display is allowed, otherwise the double check. Received shows the double check,
        // and acked shows the single check.
        if ((isCancelledByUser()) || (isDeliveryFailed())) {
            receiptView.setImageResource(R.drawable.esclamativo);
            receiptView.setColorFilter(ctx.getResources().getColor(android.R.color.transparent));
        } else if (isReadedByReceiver()) {
            if (isDisplayedAllowed()) {
                receiptView.setImageResource(R.drawable.ic_visibility_white_48dp);
            } else {
                receiptView.setImageResource(R.drawable.ic_done_all_white_48dp);
            }
            receiptView.setColorFilter(ctx.getResources().getColor(R.color.chat_outbound_border));
        } else if (isReceipied()) {
            receiptView.setImageResource(R.drawable.ic_done_all_white_48dp);
            receiptView.setColorFilter(ctx.getResources().getColor(R.color.chat_outbound_border));
        } else if (isAcked()) {
            receiptView.setImageResource(R.drawable.ic_done_white_48dp);
            receiptView.setColorFilter(ctx.getResources().getColor(R.color.chat_outbound_border));
        } else if ((mediaServer == 0) && (!sendingOrDownloading)) {
            receiptView.setImageResource(R.drawable.esclamativo);
            receiptView.setColorFilter(ctx.getResources().getColor(android.R.color.transparent));
        } else {
            receiptView.setImageResource(R.drawable.ic_schedule_white_48dp);
            receiptView.setColorFilter(ctx.getResources().getColor(R.color.chat_outbound_border));
        }
    }

    /**
     * Turns a tap on a document row into an action that depends on selection mode, local file
     * presence, mediaServer and any registered task. The progress bar and size view may be null;
     * the chat row passes null for both.
     */
    protected class MediaActionClickListener implements View.OnClickListener {
        private XMPPManager mXMPPManager;
        private ProgressBar mProgressBar;
        private TextView fileSize;
        private CircularSeekBar mCircularSeekBar;
        private ImageView mediaServerIconView;
        private ChatActivity mChatActivity;
        private int position;

        public MediaActionClickListener(ChatActivity chatActivity, XMPPManager mXMPPManager, ProgressBar mProgressBar, ImageView mediaServerIconView, CircularSeekBar circularSeekBar, TextView fileSize, int position) {
            this.mChatActivity = chatActivity;
            this.mXMPPManager = mXMPPManager;
            this.mProgressBar = mProgressBar;
            this.mediaServerIconView = mediaServerIconView;
            this.mCircularSeekBar = circularSeekBar;
            this.fileSize = fileSize;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Any exception during the click is logged and not rethrown, so a tap never crashes the chat screen.
            try {
                clickOperation(v);
            } catch (Exception ex) {
                Log.e(TAG, "clickOperation exception " + ex.getLocalizedMessage());
            }
        }

        /**
         * The checks run in this order. First, selection mode consumes the tap. Next, mediaServer
         * 1 with a local file opens the file or offers a resend. Next, no local file toggles a
         * download. Otherwise, when an XMPPManager is present, the tap toggles an upload or
         * download by direction. Example: outbound, mediaServer 0, file present and no task gives
         * a new upload.
         */
        private void clickOperation(View v) {
            Log.d(TAG, "clickOperation");
            boolean mediaHasBeenDownloaded = MediaHasBeenDownloaded(mChatActivity);
            int paddingLeftRight = mChatActivity.getResources().getDimensionPixelSize(R.dimen.chat_document_icon_padding);
            if (mChatActivity.getMessagesBaseAdapter().getActionMode() != null) {
                mChatActivity.getMessagesBaseAdapter().ActionModeAction(ChatMessageDocument.this);
            } else {
                if ((mediaServer == 1) && (mediaHasBeenDownloaded)) {
                    // Without the permissions, the tap does nothing further.
                    if (requirePermissions() && !mChatActivity.checkPermissions(getPermissionsArray())) {
                        return;
                    }
                    // requiredNoCalls returns false in this class, so the call dialog appears only
                    // if a subclass returns true.
                    if ((requiredNoCalls()) && (mChatActivity.isCallInProgress())) {
                        mChatActivity.showDialog(mChatActivity.getString(R.string.attention), getMessageForActiveCall(mChatActivity), null, mChatActivity.getString(android.R.string.ok));
                    } else {
                        // An outbound document that failed or was cancelled by the user is not
                        // opened. The user is asked to confirm a resend, and errors from
                        // sendMessage are only logged.
                        if ((isOutbound()) && ((isDeliveryFailed()) || (isCancelledByUser()))) {
                            ZenteRaActivity.DialogCallbackHandler handler = new ZenteRaActivity.DialogCallbackHandler() {

                                @Override
                                public void positiveAction() {
                                    try {
                                        mXMPPManager.sendMessage(ChatMessageDocument.this);
                                    } catch (Exception e) {
                                        Log.e(TAG, "resend Exception " + e.getLocalizedMessage());
                                    }
                                }

                                @Override
                                public void negativeAction() {

                                }
                            };
                            mChatActivity.showDialog(mChatActivity.getString(R.string.attention), mChatActivity.getString(R.string.try_send_message), handler, mChatActivity.getString(android.R.string.ok), true);
                        } else {
                            // Opens the file through the listener from getActionClickListener,
                            // which here is a DocumentClickListener.
                            View.OnClickListener onItemClickListener = getActionClickListener(mChatActivity);
                            if (onItemClickListener != null) {
                                onItemClickListener.onClick(v);
                            }
                        }
                    }
                } else if (!mediaHasBeenDownloaded) {
                    if (requirePermissions() && !mChatActivity.checkPermissions(getPermissionsArray())) {
                        Log.d(TAG, "Errore nei permessi");
                    } else {
                        // Toggle: a registered download is cancelled, otherwise a new one is
                        // requested. In both cases the resulting task receives the views and
                        // bindView is called.
                        WorkerTask mWTask = MediaDownloaderTask.getMediaTask(_ID);
                        if (mWTask == null) {
                            mWTask = mXMPPManager.downloadMediaMessage(ChatMessageDocument.this);
                            mediaServerIconView.setImageResource(R.drawable.ic_pause_white_48dp);
                        } else {
                            mWTask.cancel(true);
                            mediaServerIconView.setImageResource(R.drawable.ic_file_download_white_48dp);
                            if (mProgressBar != null) {
                                mProgressBar.setVisibility(View.GONE);
                            }
                        }
                        mWTask.setProgressBar(mProgressBar);
                        mWTask.setCircularSeekBar(mCircularSeekBar);
                        mWTask.bindView();
                    }
                } else if (mXMPPManager != null) {
                    //documents controllo dei permessi.
                    if (requirePermissions() && !mChatActivity.checkPermissions(getPermissionsArray())) {
                        Log.d(TAG, "Errore nei permessi");
                    } else {
                        WorkerTask mWTask;
                        if (isOutbound()) {
                            mWTask = MediaSenderTask.getMediaTask(_ID);
                        } else {
                            mWTask = MediaDownloaderTask.getMediaTask(_ID);
                        }
                        if (mWTask == null) {
                            if (isOutbound()) {
                                //Prima di ogni invio di file dobbiamo aggiornare la data di creazione del messaggio in modo che sia coerente con l'invio.
                                if (isDeliveryFailed()) {
                                    creationTimeStamp = System.currentTimeMillis();
                                    try {
                                        ChatMessageDocument.this.saveInDatabase(mChatActivity);
                                    } catch (Exception e) {
                                    }
                                }
                                mWTask = mXMPPManager.sendMessage(ChatMessageDocument.this);
                                mediaServerIconView.setImageResource(R.drawable.ic_clear_white_48dp);
                                mediaServerIconView.setColorFilter(mChatActivity.getResources().getColor(R.color.toctocapp_white));
                                mediaServerIconView.setBackground(mChatActivity.getResources().getDrawable(R.drawable.media_message_icon_circular_bg));
                                ((MediaSenderTask) mWTask).setFileSize(fileSize);
                            } else {
                                mWTask = mXMPPManager.downloadMediaMessage(ChatMessageDocument.this);
                                mediaServerIconView.setColorFilter(mChatActivity.getResources().getColor(R.color.toctocapp_white));
                                mediaServerIconView.setBackground(mChatActivity.getResources().getDrawable(R.drawable.media_message_icon_circular_bg));
                                mediaServerIconView.setImageResource(R.drawable.ic_pause_white_48dp);
                            }
                            mWTask.setProgressBar(mProgressBar);
                            mWTask.setCircularSeekBar(mCircularSeekBar);
                            mWTask.bindView();
                        } else {
                            // A second tap on a running transfer cancels it and restores the
                            // upload or download button look that getView uses for the same state.
                            mWTask.cancel(true);
                            mediaServerIconView.setImageResource(isOutbound() ? R.drawable.ic_file_upload_white_48dp : R.drawable.ic_file_download_white_48dp);
                            mediaServerIconView.setColorFilter(mChatActivity.getResources().getColor(R.color.toctocapp_white));
                            mediaServerIconView.setBackground(mChatActivity.getResources().getDrawable(R.drawable.media_message_icon_circular_bg));
                            mediaServerIconView.setPadding(paddingLeftRight, paddingLeftRight, paddingLeftRight, paddingLeftRight);
                            if (mProgressBar != null) {
                                mProgressBar.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        }
    }

    //Utilizziamo l'api dei task per la creazione del task da lanciare.
    @Override
    public WorkerTask generateTask(Context mContext, XMPPManager mXMPPManager, LocalNotificator mLocalNotificator, ChatMessage.TaskType taskType) {
        WorkerTask workerTask;
        if (taskType.equals(ChatMessage.TaskType.UPLOAD)) {
            if (MediaSenderTask.isMediaExecuting(getId())) {
                workerTask = MediaSenderTask.getMediaTask(getId());
            } else {
                workerTask = new DocumentSenderTask(mContext, mXMPPManager, this, mLocalNotificator, null);
            }
        } else {
            if (MediaDownloaderTask.isMediaExecuting(getId())) {
                workerTask = MediaDownloaderTask.getMediaTask(getId());
            } else {
                workerTask = new DocumentDownloaderTask(mContext, mXMPPManager, this, mLocalNotificator, null);
            }
        }
        return workerTask;
    }

    //Utilities.
    @Override
    public View.OnClickListener getActionClickListener(Context context) {
        // A new listener is created on each call, bound to the given context.
        return new DocumentClickListener(context);
    }

    @Override
    public boolean requiredNoCalls() {
        // Documents can be opened while a call is in progress, so no call message is needed.
        return false;
    }

    @Override
    public String getMessageForActiveCall(Context context) {
        return null;
    }

    @Override
    public int getMediaIconRes() {
        return R.drawable.ic_insert_drive_file_white_48dp;
    }

    @Override
    public int getMediaLabelRes() {
        return R.string.document;
    }

    /**
     * Returning true makes every click path in MediaActionClickListener check getPermissionsArray
     * before acting.
     */
    @Override
    public boolean requirePermissions() {
        return true;
    }

    /**
     * It is used for checking permissions.
     */
    @Override
    public String[] getPermissionsArray() {
        // All five permissions are checked together on each tap.
        return new String[]{Manifest.permission.USE_SIP, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    @Override
    public Uri getDefaultMediaUri(Context mContext) {
        // The message text is used as the file name under the "Document" media location.
        return FileSystemUtils.getMediaFileUri(mContext, "Document", getText());
    }

    /**
     * Opens the local file with ACTION_VIEW, typed by the MIME type found for the media type. An
     * unknown extension gives a null type. Any failure, including no app being able to handle the
     * intent, is only logged.
     */
    private class DocumentClickListener implements View.OnClickListener {
        private Context mContext;

        public DocumentClickListener(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        public void onClick(View v) {
            try {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                // MimeTypeMap expects the extension without the leading dot.
                String ext = getMediaType();
                String type = mime.getMimeTypeFromExtension(ext);
                // The file path comes from the media URI, so a null URI throws here and is logged
                // below.
                File file = new File(getMediaUri().getPath());
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), type);
                mContext.startActivity(intent);
            } catch (Exception ex) {
                Log.e(TAG, "DocumentOnClickListener exception ex " + ex.getLocalizedMessage());
            }
        }
    }
}

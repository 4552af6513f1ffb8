/*
 * Shared Intent keys, action strings, value codes and request codes that the app's activities use
 * to pass data to each other and to match results in onActivityResult. A sender and a receiver
 * stay in step only by using the same constant, so changing a string or number here changes the
 * contract for both sides at once.
 */
package zentera.application;

public class ActivitiesContract
{
    // video program info
    public static final String EXTRA_VIDEO_EDIT_INFO = "video-edit-info";
    public static final String EXTRA_VIDEO_URI = "video-uri";

    public static final String EXTRA_FILE_URI = "extra-file-uri";

    // LegalNote
    public static final String EXTRA_LEGAL_NOTE_TEXT = "extra-legal-note-text";

    /**
     * Request codes run from 1 to 20 with no number used twice, so onActivityResult can tell every
     * result apart; a new request code should take an unused number.
     */
    public static final int EDIT_STATUS_REQUEST_CODE = 9;
    public static final int EDIT_PRFILE_IMAGE_REQUEST_CODE = 10;

    /**
     * An Intent built with one of these actions resolves only to components that declare the same
     * action string, so these literals must stay identical to the declared ones.
     */
    public static final String ACTION_PICK = "toctocapp.ACTION_PICK";
    public static final String ACTION_MULTIPLE_PICK = "toctocapp.ACTION_MULTIPLE_PICK";
    public static final String EXTRA_EXCLUDE_PARTECIPIANTS = "extra-exclude-partecipiants";
    public static final String EXTRA_CALLED = "extra-called";

    public static final int SELECT_A_CONTACT_REQUEST_CODE = 11;

    /**
     * Keys for contact and group selection; the exclude and only lists narrow which entries a
     * picker offers.
     */
    public static final String EXTRA_CONTACT = "extra-contact";
    public static final String EXTRA_EXCLUDE_JID = "extra-exclude-jids";
    public static final String EXTRA_ONLY_JID = "extra-only-jids";
    public static final String EXTRA_INCLUDE_GROUPS = "extra-include-groups";
    public static final String EXTRA_ONLY_LOCAL_GROUP = "extra-only-local-groups";
    public static final String EXTRA_CAN_CREATE_GROUPS = "can-create-groups";
    public static final String EXTRA_SELECTED_TAB = "extra-seleted-tab";

    public static final String EXTRA_GENERIC_BUNDLE_EXTRA = "extra-generic-bundle";

    public static final int EDIT_GROUP_REQUEST_CODE = 12;

    public static final String EXTRA_GROUP_IMAGE_URI = "extra-group-image-uri";
    public static final String EXTRA_GROUP_CHAT = "extra-group-chat";
    public static final String EXTRA_IN_LIST_POSITION = "in-list-position";
    public static final String EXTRA_PROMOTION = "extra-promotion";


    /**
     * Request codes 13 and 14 continue the numbering begun at 9 above.
     */
    public static final int ACTIVE_PROMOTION_REQUEST_CODE = 13;

    public static final int SINGLE_PROMOTION_REQUEST_CODE = 14;

    public static final String EXTRA_ACTIVE_PROMOTION = "extra-active-promotion";

    /**
     * These are extra values, not request codes: passed under EXTRA_NOTIFICATION_TYPE, they reuse
     * the numbers 1 and 2, so they must be compared only against each other.
     */
    public static final int NOTIFICATION_TYPE_RINGTONE = 1;
    public static final int NOTIFICATION_TYPE_NOTIFICATION_TONE = 2;
    public static final String EXTRA_NOTIFICATION_TYPE = "extra-notification-type";

    public static final int PICK_CONTACTS_REQUEST_CODE = 15;
    public static final int PURCHASE_REQUEST_CODE = 16;
    public static final int CHECK_PERMISSIONS_REQUEST_CODE = 17;
    public static final int ADD_CONTACT_IN_BOOK_REQUEST_CODE = 18;

    public static final String EXTRA_PHONE_NUMBER = "extra-phone-number";
    public static final int PICK_CONTACT_FROM_BOOK_REQUEST_CODE = 19;

    public static final String EXTRA_PERMISSION = "extra-permission";

    public static final String EXTRA_CAN_SHARE = "can-share";

    public static final String EXTRA_SELECTED_USERS = "extra-selected-users";

    public static final int PICK_DOCUMENT_REQUEST_CODE = 20;

    public static final String EXTRA_CHATTABLE = "extra-chattable";

    public static final String EXTRA_ACTIVITY_TITLE = "activity-title";

    public static final String EXTRA_FILE_EXTENIONS = "extra-file-extensions";

    public static final String EXTRA_MESSAGES_LIST = "extra-messages-list";

    public static final String EXTRA_GROUP_NAME = "extra-group-name";

    public static final String EXTRA_GROUP_CREATION_ID = "extra-group-creation-id";

    public static final String EXTRA_CHATTABLE_ARRAY_LIST = "extra-chattable-array-list";

    public static final String EXTRA_FORWARDING_MESSAGE = "extra-forwarding-messages";

    public static final String EXTRA_CHAT_MESSAGE = "extra-chat-message";

    public static final String EXTRA_MESSAGES_IDS_ARRAY = "extra-message-ids-array";

    public static final String EXTRA_REVERSE_IMAGES = "extra-reverse-image";

    public static final String EXTRA_START_INDEX = "extra-start-index";

    /**
     * Request codes 1 to 8 cover the camera, gallery and image or video edit flows, below the
     * range 9 to 20 used above.
     */
    public static final int TAKE_PHOTO_REQUEST_CODE = 1;
    public static final int TAKE_VIDEO_REQUEST_CODE = 2;
    public static final int PICK_GALLERY_REQUEST_CODE = 3;
    public static final int PICK_SELECTED_REQUEST_CODE = 4;
    public static final int CUSTOM_GALLERY_REQUEST_CODE = 5;
    public static final int CUT_IMAGE_REQUEST_CODE = 6;
    public static final int EDIT_IMAGE_REQUEST_CODE = 7;
    public static final int EDIT_VIDEO_REQUEST_CODE = 8;
    public static final String EXTRA_SELECTED_IMAGES_GALLERY_INFO = "selected-images-gallery-infos";
    public static final String EXTRA_ALLOW_IMAGES = "allow-images";
    public static final String EXTRA_ALLOW_VIDEOS = "allow-videos";
    public static final String EXTRA_ALLOW_MULTI_SELECTION = "allow-multi-selection";
    public static final String EXTRA_GALLERY_SELECTED_TYPE = "extra-selected-type";

    /**
     * These are values for EXTRA_GALLERY_SELECTED_TYPE and share 1 and 2 with TAKE_PHOTO and
     * TAKE_VIDEO, so they must never be checked against request codes.
     */
    public static final int SELECTED_TYPE_IMAGE = 1;
    public static final int SELECTED_TYPE_VIDEO = 2;

}

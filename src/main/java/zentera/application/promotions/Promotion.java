/*
 * Holds one promotion offer as a Parcelable value: ids, texts, colours, validity dates, duration,
 * extensibility, four integer fees with their labels, a type and a list of PromotionOption
 * entries. It is built either from the string values of a PromotionExtension, parsing numbers and
 * applying defaults for missing keys, or from a Parcel written by writeToParcel in the same field
 * order. During extension parsing, addOptions fills the options list, and getOptions filters that
 * list by validity when it is read. The colour getters turn the stored hex strings into colour
 * ints, falling back to resources.
 */
package zentera.application.promotions;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.DefaultExtensionElement;

import zentera.application.R;
import zentera.application.chat.extensions.PromotionExtension;
import zentera.application.chat.extensions.PromotionOptionsExtension;
import zentera.application.utilis.Log;

public class Promotion implements Parcelable {
    private static final String TAG = "Promotion";
    protected int id;
    protected String jabberId;
    /**
     * Set to -1 when id_billing is missing from the extension.
     */
    protected int idBilling;
    protected String title;
    protected String shortTitle;

    protected String shortDescription;
    protected String description;
    protected String background;
    protected String foreground;
    protected String startDateValidity;
    protected String endDateValidity;
    /**
     * Set to -2 when duration_in_day is missing from the extension; ActivePromotion also uses it
     * as the default for its calc_date.
     */
    protected int durationInDay;

    /**
     * ActivePromotion compares this case-insensitively with "yes" and "automatic"; isExtensibility
     * returns it raw, possibly null.
     */
    protected String extensibility;

    protected int subscriptionFee;
    protected int activationFee;
    protected int extensionFee;
    protected int closingFee;

    protected String shortNotes;

    /**
     * BUCKET only when the type value equals "bucket" ignoring case; any other value, or no value,
     * gives PROMOTION.
     */
    protected TYPE type;

    protected String subscriptionFeeText;
    protected String activationFeeText;
    protected String extensionFeeText;
    protected String automaticText;
    protected String removeText;

    protected String legalText;
    protected String legalLink;

    /**
     * Holds every option that was parsed or unparcelled, valid or not; getOptions filters on read
     * and leaves this list untouched.
     */
    protected List<PromotionOption> options = new ArrayList<PromotionOption>();

    /**
     * Reads fields in the same order writeToParcel writes them, so any reordering on one side must
     * be mirrored on the other. Subclasses read their own fields after this constructor returns.
     */
    public Promotion(Parcel parcel) {

        id = parcel.readInt();
        jabberId = parcel.readString();
        idBilling = parcel.readInt();
        title = parcel.readString();

        shortTitle = parcel.readString();
        shortDescription = parcel.readString();
        description = parcel.readString();
        background = parcel.readString();
        foreground = parcel.readString();

        startDateValidity = parcel.readString();
        endDateValidity = parcel.readString();
        durationInDay = parcel.readInt();

        extensibility = parcel.readString();

        subscriptionFee = parcel.readInt();
        activationFee = parcel.readInt();
        extensionFee = parcel.readInt();
        closingFee = parcel.readInt();

        shortNotes = parcel.readString();

        // The enum travels as a Serializable, matching writeSerializable in writeToParcel.
        type = (TYPE) parcel.readSerializable();

        subscriptionFeeText = parcel.readString();
        activationFeeText = parcel.readString();
        extensionFeeText = parcel.readString();
        automaticText = parcel.readString();
        removeText = parcel.readString();

        legalText = parcel.readString();
        legalLink = parcel.readString();

        // The element count is written just before the typed array, so it sizes the array that
        // readTypedArray then fills.
        PromotionOption[] mPromotionOptions = new PromotionOption[parcel.readInt()];
        parcel.readTypedArray(mPromotionOptions, PromotionOption.CREATOR);
        // Copied into a new ArrayList so that addOptions can still append; a list from
        // Arrays.asList alone is fixed-size.
        options = new ArrayList<PromotionOption>(Arrays.asList(mPromotionOptions));

    }

    public Promotion(PromotionExtension mPromotionExtension) {

        // id has no default. A missing or non-numeric id makes Integer.valueOf throw
        // NumberFormatException, so construction fails.
        id = Integer.valueOf(mPromotionExtension.getValue("id"));
        jabberId = mPromotionExtension.getValue("jabberid");
        idBilling = (mPromotionExtension.getValue("id_billing") != null) ? Integer.valueOf(mPromotionExtension.getValue("id_billing")) : -1;
        title = mPromotionExtension.getValue("title");
        shortTitle = mPromotionExtension.getValue("short_title");
        shortDescription = mPromotionExtension.getValue("short_description");
        description = mPromotionExtension.getValue("description");

        background = mPromotionExtension.getValue("background");
        foreground = mPromotionExtension.getValue("foreground");


        startDateValidity = mPromotionExtension.getValue("start_date_validity");
        endDateValidity = mPromotionExtension.getValue("end_date_validity");
        durationInDay = (mPromotionExtension.getValue("duration_in_day") != null) ? Integer.valueOf(mPromotionExtension.getValue("duration_in_day")) : -2;

        extensibility = mPromotionExtension.getValue("extensibility");

        // Missing fees default to 0; fees that are present must parse as integers or the
        // constructor throws.
        subscriptionFee = (mPromotionExtension.getValue("subscription_fee") != null) ? Integer.valueOf(mPromotionExtension.getValue("subscription_fee")) : 0;
        activationFee = (mPromotionExtension.getValue("activation_fee") != null) ? Integer.valueOf(mPromotionExtension.getValue("activation_fee")) : 0;
        extensionFee = (mPromotionExtension.getValue("extension_fee") != null) ? Integer.valueOf(mPromotionExtension.getValue("extension_fee")) : 0;
        closingFee = (mPromotionExtension.getValue("closing_fee") != null) ? Integer.valueOf(mPromotionExtension.getValue("closing_fee")) : 0;

        shortNotes = mPromotionExtension.getValue("short_notes");

        type = (mPromotionExtension.getValue("type") != null && mPromotionExtension.getValue("type").equalsIgnoreCase("bucket")) ? TYPE.BUCKET : TYPE.PROMOTION;

        subscriptionFeeText = mPromotionExtension.getValue("subscription_fee_text");
        activationFeeText = mPromotionExtension.getValue("activation_fee_text");
        extensionFeeText = mPromotionExtension.getValue("extension_fee_text");
        automaticText = mPromotionExtension.getValue("automatic_text");
        removeText = mPromotionExtension.getValue("remove_text");

        legalText = mPromotionExtension.getValue("legal_text");
        legalLink = mPromotionExtension.getValue("legal_link");

        // Without an options child the list stays empty. Each child element becomes one
        // PromotionOption, appended in document order.
        PromotionOptionsExtension mPromotionOptionsExtension = mPromotionExtension.getPromotionOptionsExtension();
        if (mPromotionOptionsExtension != null)
            for (DefaultExtensionElement optionExtension : mPromotionOptionsExtension.getPacketExtension()) {
                addOptions(new PromotionOption(optionExtension));
            }
    }

    public void addOptions(PromotionOption option) {
        options.add(option);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(jabberId);
        dest.writeInt(idBilling);
        dest.writeString(title);

        dest.writeString(shortTitle);
        dest.writeString(shortDescription);
        dest.writeString(description);
        dest.writeString(background);
        dest.writeString(foreground);

        dest.writeString(startDateValidity);
        dest.writeString(endDateValidity);
        dest.writeInt(durationInDay);

        dest.writeString(extensibility);

        dest.writeInt(subscriptionFee);
        dest.writeInt(activationFee);
        dest.writeInt(extensionFee);
        dest.writeInt(closingFee);

        dest.writeString(shortNotes);

        dest.writeSerializable(type);

        dest.writeString(subscriptionFeeText);
        dest.writeString(activationFeeText);
        dest.writeString(extensionFeeText);
        dest.writeString(automaticText);
        dest.writeString(removeText);

        dest.writeString(legalText);
        dest.writeString(legalLink);

        // Count first, then the array, which is the layout the Parcel constructor expects.
        dest.writeInt(options.size());
        dest.writeTypedArray(options.toArray(new PromotionOption[options.size()]), flags);
    }

    public int getId() {
        return id;
    }

    public String getJabberId() {
        return jabberId;
    }

    public int getIdBilling() {
        return idBilling;
    }

    public String getStartDateValidity() {
        return startDateValidity;
    }

    public String getEndDateValidity() {
        return endDateValidity;
    }

    public String getTitle() {
        return title;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Accepts colours with or without a leading '#'. Example: "FF8800" becomes "#FF8800" and
     * parses. A null value falls straight back to the promotion_default_background colour
     * resource; an empty string or an unparsable value makes Color.parseColor throw, and the
     * exception is logged before the same fallback.
     */
    public int getBackground(Context context) {
        if (background != null) {

            String realBG = background;

            if (realBG.length() > 0 && realBG.charAt(0) != '#') {
                realBG = "#" + realBG;
            }

            try {
                return Color.parseColor(realBG);
            } catch (Exception ex) {
                Log.e(TAG, "getBackground Exception " + ex.getLocalizedMessage());
            }

        }

        return context.getResources().getColor(R.color.promotion_default_background);
    }

    /**
     * Uses the same '#' prefixing and parse-or-fallback path as getBackground, but falls back to a
     * white colour resource.
     */
    public int getForeground(Context context) {
        if (foreground != null) {

            String realFG = foreground;

            if (realFG.length() > 0 && realFG.charAt(0) != '#') {
                realFG = "#" + realFG;
            }

            try {
                return Color.parseColor(realFG);
            } catch (Exception ex) {
                Log.e(TAG, "getBackground Exception " + ex.getLocalizedMessage());
            }

        }

        return context.getResources().getColor(R.color.toctocapp_white);
    }

    public int getDurationInDay() {
        return durationInDay;
    }

    /**
     * Despite the "is" prefix, this returns the raw extensibility string, which may be null.
     */
    public String isExtensibility() {
        return extensibility;
    }

    public int getSubscriptionFee() {
        return subscriptionFee;
    }

    public String getSubscriptionFeeText() {
        return subscriptionFeeText;
    }

    public int getActivationFee() {
        return activationFee;
    }

    public int getExtensionFee() {
        return extensionFee;
    }

    public int getClosingFee() {
        return closingFee;
    }

    /**
     * Builds a fresh array holding only the options that pass isValid; the stored list is not
     * changed.
     */
    public PromotionOption[] getOptions() {
        List<PromotionOption> returnList = new ArrayList<PromotionOption>();

        for (PromotionOption option : options) {
            if (option.isValid())
                returnList.add(option);
        }

        return returnList.toArray(new PromotionOption[returnList.size()]);
    }

    public String getShortNotes() {
        return shortNotes;
    }

    public String getActivationFeeText() {
        return activationFeeText;
    }

    public String getExtensionFeeText() {
        return extensionFeeText;
    }

    public String getAutomaticText() {
        return automaticText;
    }

    public String getRemoveText() {
        return removeText;
    }

    public TYPE getType() {
        return type;
    }

    public String getLegalText() {
        return legalText;
    }

    public String getLegaLink() {
        return legalLink;
    }

    /**
     * Raw Creator that builds base Promotion instances; ActivePromotion supplies its own so that
     * its extra fields are read.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Promotion createFromParcel(Parcel source) {
            return new Promotion(source);
        }

        @Override
        public Promotion[] newArray(int size) {
            return new Promotion[size];
        }
    };

    @Override
    public String toString() {
        return "Promotion [id=" + id + ", jabberId=" + jabberId + ", idBilling=" + idBilling + ", startDateValidity=" + startDateValidity + ", endDateValidity=" + endDateValidity + ", title=" + title + ", shortTitle=" + shortTitle + ", shortDescription=" + shortDescription
                + ", description=" + description + ", background=" + background + ", foreground=" + foreground + ", durationInDay=" + durationInDay + ", extensibility=" + extensibility + ", subscriptionFee=" + subscriptionFee + ", activationFee=" + activationFee
                + ", extensionFee=" + extensionFee + ", closingFee=" + closingFee + ", shortNotes=" + shortNotes + ", type=" + type + ", subscriptionFeeText=" + subscriptionFeeText + ", activationFeeText=" + activationFeeText + ", extensionFeeText=" + extensionFeeText
                + ", automaticText=" + automaticText + ", removeText=" + removeText + ", legalText=" + legalText + ", legalLink=" + legalLink + ", options=" + options + "]";
    }

    /**
     * Chosen only from the type value in the extension, through the constructor's case-insensitive
     * "bucket" check.
     */
    public enum TYPE {
        PROMOTION, BUCKET
    }
}

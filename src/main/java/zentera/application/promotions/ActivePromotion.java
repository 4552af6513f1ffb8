/*
 * Extends Promotion with the state of a promotion that is already active: a cdr id, dates, status,
 * icon data, an automatic flag and an expired marker. These are read either from the string values
 * of a PromotionExtension or from a Parcel. Parcel reading and writing both handle the base class
 * first and then these fields in one fixed order, and the two sides must stay aligned. canExtend
 * combines the base class's extensibility string with the automatic flag and the expired marker to
 * decide whether an extension is allowed.
 */
package zentera.application.promotions;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import zentera.application.R;
import zentera.application.chat.extensions.PromotionExtension;

public class ActivePromotion extends Promotion {
    private static final String TAG = "ActivePromotion";
    private int cdrId;
    private String finished, exended;
    private String startDate, endDate;
    private String iconBase64;
    private int status;
    protected String created;
    private int automatic, calcDate;
    private String expired;


    public ActivePromotion(PromotionExtension mPromotionExtension) {
        super(mPromotionExtension);

        created = mPromotionExtension.getValue("created");
        finished = mPromotionExtension.getValue("finished");
        exended = mPromotionExtension.getValue("extension_date");
        startDate = mPromotionExtension.getValue("start_date");
        endDate = mPromotionExtension.getValue("end_date");
        // Numeric values arrive as strings. A missing key gives 0, but a non-numeric value makes
        // Integer.valueOf throw NumberFormatException out of the constructor.
        cdrId = (mPromotionExtension.getValue("cdr_id") != null) ? Integer.valueOf(mPromotionExtension.getValue("cdr_id")) : 0;
        iconBase64 = mPromotionExtension.getValue("icon_base64");
        status = (mPromotionExtension.getValue("status") != null) ? Integer.valueOf(mPromotionExtension.getValue("status")) : 0;
        automatic = (mPromotionExtension.getValue("automatic") != null) ? Integer.valueOf(mPromotionExtension.getValue("automatic")) : 0;
        // The super constructor has already run, so a missing calc_date falls back to the parsed
        // duration_in_day, which is itself -2 when that key is absent.
        calcDate = (mPromotionExtension.getValue("calc_date") != null) ? Integer.valueOf(mPromotionExtension.getValue("calc_date")) : durationInDay;
        expired =  mPromotionExtension.getValue("expired");

    }

    /**
     * Must read fields in exactly the order writeToParcel writes them, and only after
     * super(parcel) has consumed the base class's part of the parcel.
     */
    public ActivePromotion(Parcel parcel) {
        super(parcel);
        created = parcel.readString();
        cdrId = parcel.readInt();
        finished = parcel.readString();
        exended = parcel.readString();
        startDate = parcel.readString();
        endDate = parcel.readString();
        iconBase64 = parcel.readString();
        status = parcel.readInt();
        automatic = parcel.readInt();
        calcDate = parcel.readInt();
        expired = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first because the Parcel constructor calls super(parcel) before it reads
        // the fields below.
        super.writeToParcel(dest, flags);
        dest.writeString(created);
        dest.writeInt(cdrId);
        dest.writeString(finished);
        dest.writeString(exended);
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeString(iconBase64);
        dest.writeInt(status);
        dest.writeInt(automatic);
        dest.writeInt(calcDate);
        dest.writeString(expired);
    }

    /**
     * Keeps the options whose hasUsage is true, in list order. It filters the full stored list,
     * not the output of getOptions, which filters by isValid instead.
     */
    public PromotionOption[] getOptionWithUsage() {
        List<PromotionOption> optionsWithUsage = new ArrayList<PromotionOption>();

        for (PromotionOption option : options) {
            if (option.hasUsage())
                optionsWithUsage.add(option);
        }

        return optionsWithUsage.toArray(new PromotionOption[optionsWithUsage.size()]);
    }

    public int getCdrId() {
        return cdrId;
    }

    public String getFinished() {
        return finished;
    }

    public String getExended() {
        return exended;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getIconBase64() {
        return iconBase64;
    }

    public int getStatus() {
        return status;
    }

    public String getCreated() {
        return created;
    }

    public int getAutomatic() {
        return automatic;
    }

    /**
     * Only a case-insensitive "yes" counts; null or any other value means not expired.
     */
    public boolean isExpired() {
        return (expired != null && expired.equalsIgnoreCase("yes")) ? true : false;
    }

    public boolean hasAutomaticExtensibility() {
        return (extensibility != null && extensibility.equalsIgnoreCase("automatic")) ? true : false;
    }

    public boolean canExtend() {
        boolean canExtend = false;

        // Extension needs the promotion to be expired and extensibility to be either "yes", or
        // "automatic" with the automatic flag at 0. Example: extensibility "Automatic", automatic
        // 1 and expired "yes" give false; with automatic 0 the result is true.
        if (extensibility != null && (extensibility.equalsIgnoreCase("yes") || (extensibility.equalsIgnoreCase("automatic") && automatic == 0)) && isExpired())
            canExtend = true;

        return canExtend;
    }

    /**
     * Returns the same localized string whatever the status field holds.
     */
    public String getStatusString(Context context){
        return context.getString(R.string.activated);
    }

    /**
     * Raw Creator whose methods return ActivePromotion, so unparcelling goes through the Parcel
     * constructor above rather than the base one.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ActivePromotion createFromParcel(Parcel source) {
            return new ActivePromotion(source);
        }

        @Override
        public ActivePromotion[] newArray(int size) {
            return new ActivePromotion[size];
        }
    };

    @Override
    public String toString() {
        // The base64 icon is left out of the text, and options appear only as a count.
        return "ActivePromotion [cdrId=" + cdrId + ", finished=" + finished + ", exended=" + exended + ", startDate=" + startDate + ", endDate=" + endDate + ", iconBase64=" + "" + ", status=" + status + ", id=" + id + ", jabberId=" + jabberId + ", idBilling=" + idBilling + ", created=" + created + ", startDateValidity=" + startDateValidity
                + ", endDateValidity=" + endDateValidity + ", title=" + title + ", shortTitle=" + shortTitle + ", shortDescription=" + shortDescription + ", description=" + description + ", background=" + background + ", foreground=" + foreground + ", durationInDay=" + durationInDay + ", extensibility=" + extensibility + ", subscriptionFee=" + subscriptionFee + ", activationFee="
                + activationFee + ", extensionFee=" + extensionFee + ", closingFee=" + closingFee + ", shortNotes=" + shortNotes + ", options=" + options.size() + "]";
    }
}

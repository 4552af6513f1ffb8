/*
 * Parcelable usage counter for one promotion option: an available count, a consumed count, a type
 * string and a target string, filled from an XMPP extension element or from a Parcel. hasUsage and
 * isValid decide which options the promotion classes return, and getPecentage turns the counts
 * into a percentage.
 */
package zentera.application.promotions;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.DefaultExtensionElement;

public class PromotionOption implements Parcelable {
    public int available;
    public int consumed;
    public String type;
    public String target;

    public PromotionOption(Parcel parc) {
        available = parc.readInt();
        consumed = parc.readInt();
        type = parc.readString();
        target = parc.readString();
    }

    public PromotionOption(DefaultExtensionElement optionPacketExtension) {

        target = optionPacketExtension.getValue("target");
        type = optionPacketExtension.getValue("type");
        // Missing counts default to 0; non-numeric counts make Integer.valueOf throw, so
        // construction fails.
        consumed = (optionPacketExtension.getValue("consumed") != null) ? Integer.valueOf(optionPacketExtension.getValue("consumed")) : 0;
        available = (optionPacketExtension.getValue("available") != null) ? Integer.valueOf(optionPacketExtension.getValue("available")) : 0;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(available);
        dest.writeInt(consumed);
        dest.writeString(type);
        dest.writeString(target);
    }

    /**
     * Requires available to be positive or exactly -2, consumed to be non-negative, and a type
     * other than "cost" (ignoring case). A null type fails.
     */
    public boolean hasUsage() {
        return ((available > 0 || available == -2) && consumed >= 0 && type != null && !type.equalsIgnoreCase("cost"));
    }

    /**
     * Looser than hasUsage: available 0 passes here, and the type is not checked.
     */
    public boolean isValid() {
        return ((available >= 0 || available == -2) && consumed >= 0);
    }

    /**
     * Returns null when hasUsage fails and 0 for the -2 available value; otherwise consumed
     * divided by available, times 100. Example: consumed 30 of available 120 gives 25.0. hasUsage
     * has already excluded available 0, so the division never has a zero divisor. Nothing clamps
     * the result, so consumed 150 of 100 gives 150.0.
     */
    public Float getPecentage() {

        if (!hasUsage())
            return null;

        if (available == -2)
            return 0f;

        return ((float) consumed / (float) available) * 100;
    }

    public int getAvailable() {
        return available;
    }

    public int getConsumed() {
        return consumed;
    }

    public String getType() {
        return type;
    }

    public String getTarget() {
        return target;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public PromotionOption createFromParcel(Parcel source) {
            return new PromotionOption(source);
        }

        @Override
        public PromotionOption[] newArray(int size) {
            return new PromotionOption[size];
        }

    };

    @Override
    public String toString() {
        return "PromotionOption [available=" + available + ", consumed=" + consumed + ", type=" + type + ", target=" + target + "]";
    }
}

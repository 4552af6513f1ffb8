/*
 * Builds and reads an acknowledgement element in a fixed namespace. All of its data is kept as
 * string attributes in the parent class's map, so each getter parses back what the constructor
 * stored.
 */
package zentera.application.chat.extensions;

public class AckExtension extends GenericExtensionsWithAttributes {

    public static final String NAME_SPACE = "http://toctocapp.com/uid";
    public static final String ELEMENT_NAME = "s-ack";

    private static final String TAG = "AckExtension";

    public AckExtension(long id, long sts, long uId, String uidDomain) {
        super(ELEMENT_NAME, NAME_SPACE);

        // A non-positive number or a null domain leaves its attribute out entirely; for example,
        // id 0 writes no id attribute, and getId then returns -1 through getNumericAttribute.
        if (id > 0)
            addAttribute("id", String.valueOf(id));
        if (sts > 0) {
            addAttribute("sts", String.valueOf(sts));
        }

        if (uId > 0)
            addAttribute("uid-id", String.valueOf(uId));

        if (uidDomain != null)
            addAttribute("uid-dom", uidDomain);
    }

    public long getId() {
        return getNumericAttribute("id");
    }

    public long getSts() {
        return getNumericAttribute("sts");
    }

    public long getUid() {
        return getNumericAttribute("uid-id");
    }

    public String getUidDomain() {
        return getAttribute("uid-dom");
    }

}

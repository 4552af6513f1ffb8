/*
 * A Smack EmbeddedExtensionProvider hook. It builds a UidExtension only from the element's
 * attribute map and ignores the nested content. Missing numbers default to 0, and missing strings
 * default to null.
 */
package zentera.application.chat.providers;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;

import zentera.application.chat.extensions.UidExtension;

public class UidProvider extends EmbeddedExtensionProvider{
    @Override
    protected ExtensionElement createReturnExtension(String currentElement, String currentNamespace,
                                           Map attributeMap, List content) {
            long sts = 0;
            long uid = 0;
            String uidDomain = null;
            String who = null;

            // The numbers are parsed as doubles and then truncated, so "1.5E3" gives 1500 and
            // "7.9" gives 7. Values above 2^53 lose precision in the double.
            if (attributeMap.containsKey("sts"))
                sts = Double.valueOf(String.valueOf(attributeMap.get("sts"))).longValue();

            if (attributeMap.containsKey("uid-id"))
               uid = Double.valueOf(String.valueOf(attributeMap.get("uid-id"))).longValue();

            if (attributeMap.containsKey("uid-dom"))
                uidDomain = String.valueOf(attributeMap.get("uid-dom"));

            if (attributeMap.containsKey("who"))
                who = String.valueOf(attributeMap.get("who"));

        return new UidExtension(uid, uidDomain, sts, who);
    }
}

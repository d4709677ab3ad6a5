// Stand-in for the ring context replacer: finds the links of a page that the context path is
// written into.
package jetbrains.ring.servlet.util;

import java.util.regex.Pattern;

public class ContextReplacer {
    /**
     * An href or src value that starts with "/" or "./": group 2 is the attribute up to its quote,
     * group 4 the path from its first slash.
     */
    public static final Pattern LINK_BEGIN_PATTERN = Pattern.compile("(((?:href|src)=[\"'])(\\.?))(/[^\"']*)");
}

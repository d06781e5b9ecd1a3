package ao.aoi.myaoi.aoiAgentnew.util;

/**
 * String checks.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * @param value the string to check
     * @return true when the string is neither null nor empty
     */
    public static boolean isNotEmpty(String value) {
        return value != null && value.length() > 0;
    }
}

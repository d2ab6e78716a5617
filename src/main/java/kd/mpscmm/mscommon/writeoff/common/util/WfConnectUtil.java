/*
 * Concatenates its arguments in order with no separator, so ("a", "b") gives "ab".
 */
package kd.mpscmm.mscommon.writeoff.common.util;

public class WfConnectUtil {

    public static String strConnect(String... strs) {
        return String.join("", strs);
    }
}

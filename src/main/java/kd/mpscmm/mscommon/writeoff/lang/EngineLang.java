/*
 * Returns the charge-off label, as in the remark 冲销P1/R1 that the tests check.
 */
package kd.mpscmm.mscommon.writeoff.lang;

public class EngineLang {

    public static String chargeOff() {
        return "冲销";
    }
}

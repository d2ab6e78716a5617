/*
 * Holds the ids of preset write-off types and tells whether a type is one of the two fee-share
 * types; a null id gives false.
 */
package kd.mpscmm.mscommon.writeoff.common.consts;

/**
 * 预置核销类别id
 */
public class WriteOffTypeIdConst {

    /** 实际费用分摊 */
    public static final Long HXLB_ACTUALFEE_SHARE = 1001L;

    /** 暂估费用分摊 */
    public static final Long HXLB_ESTFEE_SHARE = 1002L;

    public static boolean isFeeShare(Long typeId) {
        return HXLB_ACTUALFEE_SHARE.equals(typeId) || HXLB_ESTFEE_SHARE.equals(typeId);
    }
}

/*
 * Holds the entity key of the write-off snapshot form.
 */
package kd.mpscmm.mscommon.writeoff.common.consts;

/**
 * 核销快照
 */
public class WfSnapShootConst {

    public static final String ENTITY = "msmod_wfsnapshoot";
}

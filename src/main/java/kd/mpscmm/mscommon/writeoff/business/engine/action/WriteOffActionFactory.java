/*
 * Lists each mode's steps as a loader followed by the step that uses its groups. The order
 * matters, because writeOff and preMatch only see groups already in the context.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action;

import java.util.Arrays;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffActions;

/**
 * 各核销方式的动作
 */
public class WriteOffActionFactory {

    public static List<IWriteOffAction> getFlowConfigLoadActions() {
        return Arrays.asList(WriteOffActions::loadFlow, WriteOffActions::writeOff);
    }

    public static List<IWriteOffAction> getManualConfigLoadActions() {
        return Arrays.asList(WriteOffActions::loadManual, WriteOffActions::writeOff);
    }

    public static List<IWriteOffAction> getAutoConfigLoadActions() {
        return Arrays.asList(WriteOffActions::loadAuto, WriteOffActions::writeOff);
    }

    /**
     * Pre-match reuses the flow loader but only stores key maps and saves no records.
     */
    public static List<IWriteOffAction> getPreMatchConfigLoadActions() {
        return Arrays.asList(WriteOffActions::loadFlow, WriteOffActions::preMatch);
    }
}

/* Stand-in for the cost app's fee-share service (another app, not rebuilt): logs what it received. */
package kd.fi.cal.mservice;

import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CalNewFeeShareService {

    private static final Log logger = LogFactory.getLog(CalNewFeeShareService.class);

    public void execute4Ids(Set<Long> recordIds) {
        logger.info("CalNewFeeShareService.execute4Ids received " + recordIds);
    }
}

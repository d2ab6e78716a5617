/*
 * Makes the current request run as user "1" when it carries no user id, and leaves an existing
 * user untouched.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import kd.bos.context.RequestContext;

public class CommonHelper {

    /** 服务以请求的用户执行；请求无用户时以系统用户1执行 */
    public static void setUserId() {
        RequestContext requestContext = RequestContext.get();
        if (requestContext.getUserId() == null) {
            requestContext.setUserId("1");
        }
    }
}

/* Stand-in for the kd.bos platform (a host no registry serves): a kdtx step's parameter map. */
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
}

/* Stand-in for the kd.bos platform (a host no registry serves): a kdtx step call's idempotent key and how long it lives. */
package kd.bos.kdtx.common.idemponent.properties;

public class IdempotentProperties {

    private final String key;
    private long alivedTime = 30 * 60 * 1000L;

    public IdempotentProperties(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public long getAlivedTime() {
        return alivedTime;
    }

    public void setAlivedTime(long alivedTime) {
        this.alivedTime = alivedTime;
    }
}

/* Stand-in for the kd.bos platform (a host no registry serves): a bill's metadata. */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private final String billNo;

    public BillEntityType(String name, String dbRouteKey, String inheritPath, String billNo) {
        super(name, dbRouteKey, inheritPath);
        this.billNo = billNo;
    }

    public String getBillNo() {
        return billNo;
    }
}

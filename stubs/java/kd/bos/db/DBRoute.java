/* Stand-in for the kd.bos platform (a host no registry serves): a database route; every route is the one H2 database. */
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}

/* Stand-in for the kd.bos platform (a host no registry serves): a field of an entity or entry. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    /** The field's column. */
    String getAlias();

    Class<?> getPropertyType();
}

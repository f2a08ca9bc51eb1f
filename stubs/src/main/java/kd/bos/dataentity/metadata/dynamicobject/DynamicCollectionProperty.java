// Stand-in for the host platform: an entry property, whose rows are of its item type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ICollectionProperty;

public class DynamicCollectionProperty implements ICollectionProperty {
    private final String name;
    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        this.name = name;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DynamicObjectType getItemType() {
        return itemType;
    }
}

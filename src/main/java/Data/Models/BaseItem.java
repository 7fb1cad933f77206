package Data.Models;

import Enums.ItemType;

import java.util.ArrayList;
import java.util.List;

/**
 * Common part of the tree group -> complex -> program -> frequency. T is the type of the children.
 * The name is what is stored; the locale name is what the current language shows (see
 * StaticHelpers.updateItemsLocale). The id is -1 until the item is stored.
 */
public abstract class BaseItem<T extends BaseItem<?>> {
    protected int id = -1;
    protected int parentId;
    protected String name = "";
    protected String localeName = "";
    protected String[] namesArray = new String[0];
    protected ItemType itemType;
    protected BaseItem<?> parentItem;
    protected List<T> childList = new ArrayList<>();
    private String itemSearchPath;

    /**
     * The entity this item wraps. With update set, the model's current values are written into the
     * entity first.
     */
    public abstract Object getDataItem(boolean update);

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocaleName() {
        return localeName;
    }

    public void setLocaleName(String localeName) {
        this.localeName = localeName;
    }

    public String[] getNamesArray() {
        return namesArray;
    }

    public void setNamesArray(String[] namesArray) {
        this.namesArray = namesArray;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public void setItemType(ItemType itemType) {
        this.itemType = itemType;
    }

    public BaseItem<?> getParentItem() {
        return parentItem;
    }

    /**
     * Also takes the parent's id, so a stored child points at its stored parent.
     */
    public void setParentItem(BaseItem<?> parentItem) {
        this.parentItem = parentItem;
        if (parentItem != null) {
            this.parentId = parentItem.getId();
        }
    }

    public List<T> getChildList() {
        return childList;
    }

    public void setChildList(List<T> childList) {
        this.childList = childList;
        childList.forEach(child -> child.setParentItem(this));
    }

    public void addChild(T child) {
        child.setParentItem(this);
        childList.add(child);
    }

    public void addChildList(List<T> children) {
        children.forEach(this::addChild);
    }

    /**
     * Rebuilds the search path of this item and its children from the shown names: the parent's
     * path, then this item's locale name.
     */
    public String updateSearchItem() {
        String parentPath = parentItem == null ? "" : parentItem.getItemSearchPathProperty() + " / ";
        itemSearchPath = parentPath + localeName;
        childList.forEach(BaseItem::updateSearchItem);
        return itemSearchPath;
    }

    public String getItemSearchPathProperty() {
        if (itemSearchPath == null) {
            String parentPath = parentItem == null ? "" : parentItem.getItemSearchPathProperty() + " / ";
            return parentPath + localeName;
        }
        return itemSearchPath;
    }

    @Override
    public String toString() {
        return localeName.isEmpty() ? name : localeName;
    }
}

package Data.Models;

import Data.Entities.Complex;
import Data.Entities.Group;

import Helpers.I18N;

/**
 * A group of the catalogue (or the one user group) with its complexes.
 */
public class GroupModel extends BaseItem<ComplexModel> {
    private final Group group;

    public GroupModel(Group group) {
        this.group = group;
        this.id = group.getId();
        this.name = group.getName();
        this.localeName = group.getName();
        for (Complex complex : group.getComplexList()) {
            addChild(new ComplexModel(complex));
        }
    }

    /**
     * The user group's id is only known after the database task ran, so it is read through.
     */
    @Override
    public int getId() {
        return group.getId();
    }

    /**
     * A group heads its items' search paths with its name in the current language.
     */
    @Override
    public String getItemSearchPathProperty() {
        return I18N.getItemName(name);
    }

    @Override
    public Object getDataItem(boolean update) {
        if (update) {
            group.setName(name);
        }
        return group;
    }
}

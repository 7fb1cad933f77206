/*
 * Holds a complex's stored columns with in-memory links: up to its group through parent and
 * parentId, and down to its programs through a list filled via the getter.
 */
package Data.Entities;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of the complexes table, with the programs stored under it.
 */
public class Complex {
    private int id = -1;
    private int parentId;
    private String name;
    private int itemType;
    private boolean forOnePatient;
    private int polarityPercentTime;
    /**
     * The constructor does not set this, so it stays null until setParent runs, even when parentId
     * already holds a value.
     */
    private Group parent;
    /**
     * This list is final and getProgramList returns it as is, so callers add and remove programs
     * through that list; it starts empty and is never replaced.
     */
    private final List<Program> programList = new ArrayList<>();

    public Complex(int id, int parentId, String name, int itemType, boolean forOnePatient, int polarityPercentTime) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.itemType = itemType;
        this.forOnePatient = forOnePatient;
        this.polarityPercentTime = polarityPercentTime;
    }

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

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public boolean isForOnePatient() {
        return forOnePatient;
    }

    public void setForOnePatient(boolean forOnePatient) {
        this.forOnePatient = forOnePatient;
    }

    public int getPolarityPercentTime() {
        return polarityPercentTime;
    }

    public void setPolarityPercentTime(int polarityPercentTime) {
        this.polarityPercentTime = polarityPercentTime;
    }

    public Group getParent() {
        return parent;
    }

    /**
     * The parent must not be null, because its id is read here to keep parentId in step; a later
     * change to the group's id is not picked up.
     */
    public void setParent(Group parent) {
        this.parent = parent;
        this.parentId = parent.getId();
    }

    public List<Program> getProgramList() {
        return programList;
    }
}

/*
 * Holds a group's id and name with its complexes. Unlike Complex, this class lets setComplexList
 * replace the whole list.
 */
package Data.Entities;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of the groups table, with the complexes stored under it.
 */
public class Group {
    private int id;
    private String name;
    private List<Complex> complexList = new ArrayList<>();

    public Group(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Complex> getComplexList() {
        return complexList;
    }

    /**
     * Takes the caller's list as it is and does not set each complex's parent.
     */
    public void setComplexList(List<Complex> complexList) {
        this.complexList = complexList;
    }
}

/*
 * Holds a program's columns, set by its one constructor and changed through setters; it has no
 * link objects, and only parentId names the owning complex.
 */
package Data.Entities;

/**
 * Row of the programs table. Its frequencies are read separately and joined by parent id.
 */
public class Program {
    private int id = -1;
    private int parentId;
    private String name;
    /**
     * Nothing here checks that orderNumber is unique within the complex.
     */
    private int orderNumber;
    private int pause;
    private int generatorType;

    /**
     * Takes every column, including id, so a row read back keeps its stored id; pass -1 for a
     * program that is not yet stored, which matches the field default.
     */
    public Program(int id, int parentId, String name, int orderNumber, int pause, int generatorType) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.orderNumber = orderNumber;
        this.pause = pause;
        this.generatorType = generatorType;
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

    public int getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    public int getPause() {
        return pause;
    }

    public void setPause(int pause) {
        this.pause = pause;
    }

    public int getGeneratorType() {
        return generatorType;
    }

    public void setGeneratorType(int generatorType) {
        this.generatorType = generatorType;
    }
}

/*
 * Holds a Program row's fields in its own fields, so edits stay on the model until
 * getDataItem(true) copies them back into the entity. The constructor adds no frequencies; the
 * children are filled in elsewhere.
 */
package Data.Models;

import Data.Entities.Program;

/**
 * A program: an ordered list of frequencies, with a pause after its last one and the generator
 * type the device uses for it.
 */
public class ProgramModel extends BaseItem<FrequencyModel> {
    private final Program program;
    private int orderNumber;
    private int pauseValue;
    private byte generatorType;

    public ProgramModel(Program program) {
        this.program = program;
        this.id = program.getId();
        this.parentId = program.getParentId();
        this.name = program.getName();
        this.localeName = program.getName();
        this.orderNumber = program.getOrderNumber();
        this.pauseValue = program.getPause();
        // The generator type is narrowed to a byte, so a stored value outside -128..127 wraps; for
        // example, 200 becomes -56.
        this.generatorType = (byte) program.getGeneratorType();
    }

    public ProgramModel(String name) {
        // The arguments follow the constructor order used in ProgramService.mapRow: id -1, parent
        // 0, the name, then order number, pause and generator type, all 0.
        this(new Program(-1, 0, name, 0, 0, 0));
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    public int getPauseValue() {
        return pauseValue;
    }

    public void setPauseValue(int pauseValue) {
        this.pauseValue = pauseValue;
    }

    public byte getGeneratorType() {
        return generatorType;
    }

    public void setGeneratorType(byte generatorType) {
        this.generatorType = generatorType;
    }

    @Override
    public Object getDataItem(boolean update) {
        // The services call this with update set before every insert or update, so the row always
        // gets the model's current values.
        if (update) {
            program.setId(id);
            program.setParentId(parentId);
            program.setName(name);
            program.setOrderNumber(orderNumber);
            program.setPause(pauseValue);
            program.setGeneratorType(generatorType);
        }
        return program;
    }
}

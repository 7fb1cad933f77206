/*
 * Wraps a Complex row for editing and writes the edits back into that same row. The constructor
 * copies the row's fields and builds one ProgramModel per program in order-number order.
 * getDataItem(true) copies the edited fields back into the entity before the services store it.
 * The item type is pushed onto the child programs whenever it or the children change: in
 * setItemType, addChild and setChildList. The session flag and the file path live only on the
 * model and are never written into the entity.
 */
package Data.Models;

import Data.Entities.Complex;
import Data.Entities.Program;
import Data.Helpers.ProgramModelService;

import Enums.ItemType;

import java.util.Comparator;
import java.util.List;

/**
 * A complex: an ordered list of programs. Sessions are the device's slots S1 to S5, shown as
 * complexes; a complex read from the drive keeps its file path.
 */
public class ComplexModel extends BaseItem<ProgramModel> {
    private final Complex complex;
    private boolean session;
    private boolean forOnePatient;
    private int polarityPercentTime;
    private String filePath = "";

    public ComplexModel(Complex complex) {
        this.complex = complex;
        this.id = complex.getId();
        this.parentId = complex.getParentId();
        this.name = complex.getName();
        this.localeName = complex.getName();
        this.forOnePatient = complex.isForOnePatient();
        this.polarityPercentTime = complex.getPolarityPercentTime();
        // Children are added by ascending order number whatever order the list holds; for example,
        // order numbers 3, 1, 2 become children 1, 2, 3. Equal numbers keep their list order,
        // since sorting an ordered stream is stable.
        complex.getProgramList().stream()
                .sorted(Comparator.comparingInt(Program::getOrderNumber))
                .forEach(program -> addChild(new ProgramModel(program)));
        // The type is set after the programs are added, so the override below also hands it to
        // every program already added.
        setItemType(ItemType.getByTypeNumber(complex.getItemType()));
    }

    public ComplexModel(String name, GroupModel parent) {
        // The id stays -1 until ComplexService.saveComplexModel sets the id the database returned.
        this(new Complex(-1, 0, name, ItemType.UserProgram.getTypeNumber(), false, 0));
        setParentItem(parent);
    }

    /**
     * A complex's programs are where the complex is: they take its type.
     */
    @Override
    public void setItemType(ItemType itemType) {
        super.setItemType(itemType);
        childList.forEach(program -> program.setItemType(itemType));
    }

    @Override
    public void addChild(ProgramModel program) {
        // The program takes the complex's type before it joins the list, so no child keeps a
        // different type.
        program.setItemType(itemType);
        super.addChild(program);
    }

    @Override
    public void setChildList(List<ProgramModel> programs) {
        super.setChildList(programs);
        // Setting the current type again pushes it onto the programs that were just put in the
        // list.
        setItemType(itemType);
    }

    public boolean isSession() {
        return session;
    }

    public void setSession(boolean session) {
        this.session = session;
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

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Bytes the complex's programs take in a device program file.
     */
    public long getBinSize() {
        // Sums over the programs, so a complex with no programs gives 0.
        return childList.stream().mapToLong(ProgramModelService::getBinSize).sum();
    }

    /**
     * Seconds all programs run.
     */
    public long getFullTime() {
        return childList.stream().mapToLong(ProgramModelService::getProgramTimeSec).sum();
    }

    @Override
    public Object getDataItem(boolean update) {
        // Without update the entity is returned as it stands, and it may lag behind edits made on
        // the model.
        if (update) {
            complex.setId(id);
            complex.setParentId(parentId);
            complex.setName(name);
            // A complex with no type is stored as a user program.
            complex.setItemType(itemType == null ? ItemType.UserProgram.getTypeNumber() : itemType.getTypeNumber());
            complex.setForOnePatient(forOnePatient);
            complex.setPolarityPercentTime(polarityPercentTime);
        }
        return complex;
    }
}

/*
 * Reads and writes complexes, each in one transaction on a fresh connection. Reading loads all
 * complexes and all programs and attaches each program to its complex by parent id in memory.
 * Saving cascades from the complex to its programs (ProgramService.insertProgram) and on to their
 * frequencies, writing each generated id back into both the model and its entity. Deleting removes
 * the frequencies, then the programs, then the complex.
 */
package Data.Services;

import Data.Entities.Complex;
import Data.Entities.Program;
import Data.Models.ComplexModel;
import Data.Models.ProgramModel;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Complexes of a database file, stored with their programs and the programs' frequencies.
 */
public class ComplexService extends BaseService {

    public ComplexService(String dbAbsolutePath) throws SQLException {
        super(dbAbsolutePath);
    }

    /**
     * All complexes ordered by id, each with its programs.
     */
    public List<Complex> getAll() {
        return transaction(ComplexService::readComplexes);
    }

    /**
     * This is package-visible and takes a connection, so GroupService reuses it inside its own
     * transaction.
     */
    static List<Complex> readComplexes(Connection connection) throws SQLException {
        List<Complex> complexes = query(connection, "SELECT * FROM complexes ORDER BY id",
                resultSet -> new Complex(resultSet.getInt("id"), resultSet.getInt("parent_id"), resultSet.getString("name"),
                        resultSet.getInt("item_type"), resultSet.getBoolean("for_one_patient"),
                        resultSet.getInt("polarity_percent_time")));
        // The lookup map lets each program find its complex without a nested scan; the ids are
        // primary keys, so toMap meets no duplicate.
        Map<Integer, Complex> complexesById = complexes.stream().collect(Collectors.toMap(Complex::getId, Function.identity()));
        // Programs come sorted by order number, then id, so each complex's list is already in
        // order as it is filled.
        for (Program program : query(connection, "SELECT * FROM programs ORDER BY order_number, id", ProgramService::mapRow)) {
            Complex complex = complexesById.get(program.getParentId());
            // A program whose parent id matches no complex is skipped.
            if (complex != null) {
                complex.getProgramList().add(program);
            }
        }
        return complexes;
    }

    /**
     * Inserts the complex under its parent item with its programs and their frequencies; every
     * model gets the id the database assigned and the children their parent's id.
     */
    public void saveComplexModel(ComplexModel complexModel) {
        saveComplexModel(List.of(complexModel));
    }

    public void saveComplexModel(List<ComplexModel> complexModelList) {
        // All the complexes in the list are inserted in one transaction; a failure commits none of
        // the rows.
        transaction(connection -> {
            for (ComplexModel complexModel : complexModelList) {
                // A complex attached to a parent item takes that item's id as its parent id; one
                // with no parent item keeps the parent id it already has.
                if (complexModel.getParentItem() != null) {
                    complexModel.setParentId(complexModel.getParentItem().getId());
                }
                Complex complex = (Complex) complexModel.getDataItem(true);
                // insert returns the id the database generated, which the model keeps from then
                // on.
                complexModel.setId(insert(connection, "INSERT INTO complexes (parent_id, name, item_type, for_one_patient,"
                                + " polarity_percent_time) VALUES (?, ?, ?, ?, ?)", complex.getParentId(), complex.getName(),
                        complex.getItemType(), complex.isForOnePatient(), complex.getPolarityPercentTime()));
                // The entity gets the same id, so a later getDataItem(false) returns the stored
                // row's id.
                complex.setId(complexModel.getId());
                for (ProgramModel programModel : complexModel.getChildList()) {
                    // This must follow the complex's insert, since the programs' parent id is the
                    // id just returned.
                    programModel.setParentId(complexModel.getId());
                    ProgramService.insertProgram(connection, programModel);
                }
            }
            return null;
        });
    }

    /**
     * Writes the complex row (parent, name, type, one-patient flag, polarity time).
     */
    public void update(ComplexModel complexModel) {
        // Model fields are copied into the entity before the transaction, and the UPDATE matches
        // the row by the entity's id.
        Complex complex = (Complex) complexModel.getDataItem(true);
        transaction(connection -> {
            update(connection, "UPDATE complexes SET parent_id = ?, name = ?, item_type = ?, for_one_patient = ?,"
                            + " polarity_percent_time = ? WHERE id = ?", complex.getParentId(), complex.getName(),
                    complex.getItemType(), complex.isForOnePatient(), complex.getPolarityPercentTime(), complex.getId());
            return null;
        });
    }

    public void updateItemType(List<ComplexModel> complexModelList) {
        transaction(connection -> {
            for (ComplexModel complexModel : complexModelList) {
                // Only the item_type column is written, and getDataItem(true) first copies the
                // model's current type into the entity.
                update(connection, "UPDATE complexes SET item_type = ? WHERE id = ?",
                        ((Complex) complexModel.getDataItem(true)).getItemType(), complexModel.getId());
            }
            return null;
        });
    }

    public void updateName(Complex complex) {
        transaction(connection -> {
            // The entity is written as it is given; no model fields are copied into it first.
            update(connection, "UPDATE complexes SET name = ? WHERE id = ?", complex.getName(), complex.getId());
            return null;
        });
    }

    /**
     * Deletes the complex, its programs and their frequencies.
     */
    public void deleteComplexModel(ComplexModel complexModel) {
        transaction(connection -> {
            // Frequencies go first, because they are found through their programs' rows; deleting
            // the programs first would leave these frequencies with no way to be matched.
            update(connection, "DELETE FROM frequencies WHERE parent_id IN (SELECT id FROM programs WHERE parent_id = ?)",
                    complexModel.getId());
            update(connection, "DELETE FROM programs WHERE parent_id = ?", complexModel.getId());
            update(connection, "DELETE FROM complexes WHERE id = ?", complexModel.getId());
            return null;
        });
    }
}

/*
 * Inserts, updates and deletes programs, each call in one transaction on a fresh connection. A
 * program is always written together with its frequencies through
 * FrequencyService.insertFrequencies, which the insert and update paths call once the program row
 * has its id. insertProgram and mapRow are package-visible so that ComplexService can reuse them
 * for its cascade insert and its reads.
 */
package Data.Services;

import Data.Entities.Program;
import Data.Models.ProgramModel;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Programs of a database file, each stored with its frequencies.
 */
public class ProgramService extends BaseService {

    public ProgramService(String dbAbsolutePath) throws SQLException {
        super(dbAbsolutePath);
    }

    /**
     * Inserts the program under its parent id with its frequencies and gives them the ids they got.
     */
    public void saveProgramModel(ProgramModel programModel) {
        // A single program goes through the list version, so it gets the same transaction
        // handling.
        saveProgramModel(List.of(programModel));
    }

    public void saveProgramModel(List<ProgramModel> programModelList) {
        // Every program in the list is inserted in one transaction, so a failure commits none of
        // them.
        transaction(connection -> {
            for (ProgramModel programModel : programModelList) {
                insertProgram(connection, programModel);
            }
            return null;
        });
    }

    /**
     * Writes each program's name, order number, pause and generator type and replaces its
     * frequencies by the ones it holds.
     */
    public void updateProgramModel(List<ProgramModel> programModelList) {
        transaction(connection -> {
            for (ProgramModel programModel : programModelList) {
                // Copies the model's edits into the entity; the row is matched by the entity's id.
                Program program = (Program) programModel.getDataItem(true);
                update(connection, "UPDATE programs SET name = ?, order_number = ?, pause = ?, generator_type = ? WHERE id = ?",
                        program.getName(), program.getOrderNumber(), program.getPause(), program.getGeneratorType(), program.getId());
                // The old frequency rows are deleted and the model's list is inserted again, so
                // frequencies removed from the list disappear and every kept frequency gets a new
                // id.
                update(connection, "DELETE FROM frequencies WHERE parent_id = ?", program.getId());
                FrequencyService.insertFrequencies(connection, programModel);
            }
            return null;
        });
    }

    /**
     * Deletes the program and its frequencies.
     */
    public void deleteProgramModel(ProgramModel programModel) {
        transaction(connection -> {
            // Frequencies are removed before their program, inside the same transaction.
            update(connection, "DELETE FROM frequencies WHERE parent_id = ?", programModel.getId());
            update(connection, "DELETE FROM programs WHERE id = ?", programModel.getId());
            return null;
        });
    }

    static void insertProgram(Connection connection, ProgramModel programModel) throws SQLException {
        // The parent id is used as the model holds it, so the caller must set it first, as
        // ComplexService.saveComplexModel does.
        Program program = (Program) programModel.getDataItem(true);
        programModel.setId(insert(connection, "INSERT INTO programs (parent_id, name, order_number, pause, generator_type)"
                        + " VALUES (?, ?, ?, ?, ?)", program.getParentId(), program.getName(), program.getOrderNumber(),
                program.getPause(), program.getGeneratorType()));
        // The entity is given the new id too, so the model and entity agree.
        program.setId(programModel.getId());
        // Frequencies are inserted only after the program has its id, since that id becomes their
        // parent id.
        FrequencyService.insertFrequencies(connection, programModel);
    }

    static Program mapRow(ResultSet resultSet) throws SQLException {
        // The column order matches the Program constructor: id, parent, name, order number, pause,
        // generator type.
        return new Program(resultSet.getInt("id"), resultSet.getInt("parent_id"), resultSet.getString("name"),
                resultSet.getInt("order_number"), resultSet.getInt("pause"), resultSet.getInt("generator_type"));
    }
}

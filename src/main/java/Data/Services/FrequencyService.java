/*
 * Reads and inserts frequency rows. getAll returns every frequency in one list sorted by program
 * and order, and the caller matches them to programs by parent id. insertFrequencies runs inside
 * the caller's transaction: it is called by ProgramService after a program row has its id, whether
 * that program is new or being replaced.
 */
package Data.Services;

import Data.Entities.Frequency;
import Data.Models.FrequencyModel;
import Data.Models.ProgramModel;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Frequencies of a database file. They are read all at once and joined to their programs by
 * parent id; they are written together with their program.
 */
public class FrequencyService extends BaseService {

    public FrequencyService(String dbAbsolutePath) throws SQLException {
        super(dbAbsolutePath);
    }

    /**
     * All frequencies, in their order within each program.
     */
    public List<Frequency> getAll() {
        // Sorting by parent id first keeps each program's frequencies together, ordered by order
        // number, with ties broken by id.
        return transaction(connection -> query(connection,
                "SELECT * FROM frequencies ORDER BY parent_id, order_number, id", FrequencyService::mapRow));
    }

    /**
     * Columns are read by name, so their order in the table does not matter; by JDBC rules a NULL
     * integer column reads as 0.
     */
    private static Frequency mapRow(ResultSet resultSet) throws SQLException {
        Frequency frequency = new Frequency();
        frequency.setId(resultSet.getInt("id"));
        frequency.setParentId(resultSet.getInt("parent_id"));
        frequency.setOrderNumber(resultSet.getInt("order_number"));
        frequency.setValue(resultSet.getString("value"));
        frequency.setFirstChannelValue(resultSet.getString("first_channel_value"));
        frequency.setFirstChannelDuration(resultSet.getInt("first_channel_duration"));
        frequency.setSecondChannelValue(resultSet.getString("second_channel_value"));
        frequency.setSecondChannelDuration(resultSet.getInt("second_channel_duration"));
        frequency.setThirdChannelValue(resultSet.getString("third_channel_value"));
        frequency.setThirdChannelDuration(resultSet.getInt("third_channel_duration"));
        frequency.setOutputTypeSecondChannel(resultSet.getInt("output_type_second_channel"));
        frequency.setOutputTypeThirdChannel(resultSet.getInt("output_type_third_channel"));
        frequency.setPolarity(resultSet.getInt("polarity"));
        frequency.setPause(resultSet.getInt("pause"));
        return frequency;
    }

    /**
     * Inserts the frequencies of a stored program under its id and gives each the id it got.
     */
    static void insertFrequencies(Connection connection, ProgramModel programModel) throws SQLException {
        // Each frequency is inserted in list order; a program with no frequencies inserts nothing.
        for (FrequencyModel frequencyModel : programModel.getChildList()) {
            // The program's id must already be the stored one, set by insertProgram or loaded with
            // the program, or the rows are filed under the wrong parent.
            frequencyModel.setParentId(programModel.getId());
            // getDataItem(true) copies only the ids into the entity; every other value is already
            // there, since the model's setters write straight to it.
            Frequency frequency = (Frequency) frequencyModel.getDataItem(true);
            // Thirteen columns and thirteen values, in the same order; the returned id becomes the
            // model's id.
            frequencyModel.setId(insert(connection, "INSERT INTO frequencies (parent_id, order_number, value,"
                            + " first_channel_value, first_channel_duration, second_channel_value, second_channel_duration,"
                            + " third_channel_value, third_channel_duration, output_type_second_channel,"
                            + " output_type_third_channel, polarity, pause) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    frequency.getParentId(), frequency.getOrderNumber(), frequency.getValue(),
                    frequency.getFirstChannelValue(), frequency.getFirstChannelDuration(),
                    frequency.getSecondChannelValue(), frequency.getSecondChannelDuration(),
                    frequency.getThirdChannelValue(), frequency.getThirdChannelDuration(),
                    frequency.getOutputTypeSecondChannel(), frequency.getOutputTypeThirdChannel(),
                    frequency.getPolarity(), frequency.getPause()));
            // The entity's id is set to match the model's, so both hold the stored id.
            frequency.setId(frequencyModel.getId());
        }
    }
}

package Data.Services;

import Data.Entities.Complex;
import Data.Entities.Group;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Groups of a database file, read with their complexes and programs (frequencies are read by
 * FrequencyService and joined by program id), and the version the file carries.
 */
public class GroupService extends BaseService {

    public GroupService(String dbAbsolutePath) throws SQLException {
        super(dbAbsolutePath);
    }

    /**
     * All groups ordered by id, each with its complexes and their programs.
     */
    public List<Group> getAll() {
        return transaction(connection -> {
            List<Group> groups = query(connection, "SELECT id, name FROM groups ORDER BY id",
                    resultSet -> new Group(resultSet.getInt("id"), resultSet.getString("name")));
            Map<Integer, Group> groupsById = groups.stream().collect(Collectors.toMap(Group::getId, Function.identity()));
            for (Complex complex : ComplexService.readComplexes(connection)) {
                Group group = groupsById.get(complex.getParentId());
                if (group != null) {
                    complex.setParent(group);
                    group.getComplexList().add(complex);
                }
            }
            return groups;
        });
    }

    /**
     * Inserts the group and gives it the id the database assigned.
     */
    public void save(Group group) {
        group.setId(transaction(connection -> insert(connection, "INSERT INTO groups (name) VALUES (?)", group.getName())));
    }

    /**
     * The version of the database file (PRAGMA user_version), 0 for a file made by the services.
     */
    public int getUserDbVersion() {
        return transaction(connection -> query(connection, "PRAGMA user_version", resultSet -> resultSet.getInt(1)).get(0));
    }
}

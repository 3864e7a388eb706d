/*
 * Stores one passport row per owner UUID in an SQLite file inside the plugin data folder, using a
 * single JDBC connection that init opens and close releases. init must run before any other
 * method, because every query uses that connection field. A read maps a row into a Passport. A
 * write inserts or replaces a whole row, changes one whitelisted column, or deletes by owner UUID.
 * Each SQL failure is logged as severe and turned into an empty, false or no-op result rather than
 * thrown to the caller.
 */
package com.fenveza.InfPassport.db;

import com.fenveza.InfPassport.model.Passport;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Optional;

import org.bukkit.plugin.java.JavaPlugin;

public class PassportDatabase {

    private final JavaPlugin plugin;
    /**
     * Set only by init, and shared by every query below; it stays null if opening the database
     * fails.
     */
    private Connection connection;

    public PassportDatabase(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void init() {
        try {
            File dir = plugin.getDataFolder();
            // The SQLite driver needs the parent directory to exist before it can create the
            // database file in it.
            if (!dir.exists()) dir.mkdirs();

            // The file name is resolved inside the plugin data folder, which is created above
            // if it does not exist.
            String dbFileName = plugin.getConfig().getString("database.file", "passports.db");
            File dbFile = new File(dir, dbFileName);

            // The SQLite JDBC URL takes a file path, and the absolute form keeps it independent of
            // the server's working directory.
            String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();
            this.connection = DriverManager.getConnection(url);

            try (Statement st = connection.createStatement()) {
                // IF NOT EXISTS makes init repeatable on every start. Making owner_uuid the
                // primary key is what the ON CONFLICT clause in upsertPassport relies on. Age is
                // kept as text and issued_at as epoch milliseconds.
                st.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS passports (" +
                        "owner_uuid TEXT PRIMARY KEY," +
                        "owner_name TEXT NOT NULL," +
                        "real_name TEXT NOT NULL," +
                        "birth_date TEXT NOT NULL," +
                        "age TEXT NOT NULL," +
                        "gender TEXT NOT NULL," +
                        "marital_status TEXT NOT NULL," +
                        "issued_at INTEGER NOT NULL," +
                        "issued_by_uuid TEXT NOT NULL," +
                        "issued_by_name TEXT NOT NULL" +
                        ")"
                );

                // если таблица старая (без birth_date) — добавим колонку
                try {
                    // On a table created above the column already exists, so SQLite rejects the
                    // ALTER and the exception is swallowed. On an older table the column is added.
                    // SQLite only accepts a new NOT NULL column with a non-null default, which is
                    // also the text written into the existing rows.
                    st.executeUpdate("ALTER TABLE passports ADD COLUMN birth_date TEXT NOT NULL DEFAULT 'Не указана'");
                } catch (SQLException ignored) {}
            }

        } catch (SQLException e) {
            // Only the message is logged, and connection may be left null.
            plugin.getLogger().severe("Failed to init database: " + e.getMessage());
        }
    }

    public Optional<Passport> getPassportByOwnerUuid(String ownerUuid) {
        String sql = "SELECT * FROM passports WHERE owner_uuid = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, ownerUuid);
            try (ResultSet rs = ps.executeQuery()) {
                // Because owner_uuid is the primary key, at most one row can match.
                if (!rs.next()) return Optional.empty();

                Passport p = new Passport(
                    rs.getString("owner_uuid"),
                    rs.getString("owner_name"),
                    rs.getString("real_name"),
                    rs.getString("birth_date"),
                    rs.getString("age"),
                    rs.getString("gender"),
                    rs.getString("marital_status"),
                    rs.getLong("issued_at"),
                    rs.getString("issued_by_uuid"),
                    rs.getString("issued_by_name")
                );
                return Optional.of(p);
            }
        } catch (SQLException e) {
            // Callers cannot tell an SQL error from a missing passport, since both give an empty
            // Optional.
            plugin.getLogger().severe("DB getPassport error: " + e.getMessage());
            return Optional.empty();
        }
    }

    public void upsertPassport(Passport passport) {
        // When owner_uuid already exists, every other column is overwritten from SQLite's excluded
        // pseudo-row. Re-issuing therefore replaces the old passport, including its issue time and
        // issuer.
        String sql =
            "INSERT INTO passports(owner_uuid, owner_name, real_name, birth_date, age, gender, marital_status, issued_at, issued_by_uuid, issued_by_name) " +
                "VALUES(?,?,?,?,?,?,?,?,?,?) " +
                "ON CONFLICT(owner_uuid) DO UPDATE SET " +
                "owner_name=excluded.owner_name, real_name=excluded.real_name, birth_date=excluded.birth_date, age=excluded.age, gender=excluded.gender, " +
                "marital_status=excluded.marital_status, issued_at=excluded.issued_at, issued_by_uuid=excluded.issued_by_uuid, issued_by_name=excluded.issued_by_name";

        // Parameter indexes follow the column order of the INSERT list above, so adding a column
        // means shifting them together.
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, passport.getOwnerUuid());
            ps.setString(2, passport.getOwnerName());
            ps.setString(3, passport.getRealName());
            ps.setString(4, passport.getBirthDate());
            ps.setString(5, passport.getAge());
            ps.setString(6, passport.getGender());
            ps.setString(7, passport.getMaritalStatus());
            ps.setLong(8, passport.getIssuedAtEpochMillis());
            ps.setString(9, passport.getIssuedByUuid());
            ps.setString(10, passport.getIssuedByName());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("DB upsertPassport error: " + e.getMessage());
        }
    }

    public boolean deletePassport(String ownerUuid) {
        String sql = "DELETE FROM passports WHERE owner_uuid = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, ownerUuid);
            // Returns true only when a row was actually removed; an unknown UUID gives false, the
            // same as an SQL error.
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            plugin.getLogger().severe("DB deletePassport error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Only these five column names ever reach the SQL text below; any other name returns
     * silently. The value itself is always bound as a parameter.
     */
    public void updateField(String ownerUuid, String field, String value) {
        // разрешённые поля
        if (!(field.equals("age") || field.equals("gender") || field.equals("marital_status") || field.equals("real_name") || field.equals("birth_date"))) return;

        // Placeholders cannot stand for column names, so the name is concatenated, which relies on
        // the whitelist check above.
        String sql = "UPDATE passports SET " + field + " = ? WHERE owner_uuid = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, value);
            ps.setString(2, ownerUuid);
            // An unknown owner updates zero rows, and nothing reports that.
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("DB updateField error: " + e.getMessage());
        }
    }

    public void close() {
        try {
            // The null check covers the case where init never ran or failed to connect.
            if (connection != null && !connection.isClosed()) connection.close();
        } catch (SQLException ignored) {}
    }
}

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

/**
 * Connects to a folder of CSV files and prints the rows of one table.
 * Usage: java -cp target/csv-driver-1.0.0.jar example/Example.java <folder> <table>
 */
public class Example {
    public static void main(String[] args) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:csv:" + args[0]);
                Statement statement = connection.createStatement();
                ResultSet rows = statement.executeQuery("SELECT * FROM " + args[1])) {
            ResultSetMetaData meta = rows.getMetaData();
            while (rows.next()) {
                StringBuilder line = new StringBuilder();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    line.append(i == 1 ? "" : " | ").append(meta.getColumnLabel(i)).append('=').append(rows.getString(i));
                }
                System.out.println(line);
            }
        }
    }
}

/*
 * Stand-in for an application that uses a database through JDBC (the host of the SQL agent's tracers): the database
 * of the JDBC URL that the first argument gives (an embedded H2 database jdbc:h2:mem:shop when none is given) that runs one
 * statement per line of standard input until the input ends: "statement <sql>" through a java.sql.Statement,
 * "prepared <sql> | <value> | <value> ..." through a java.sql.PreparedStatement whose parameters take the values.
 * A SELECT runs as a query, anything else as an update. It prints "ok <rows>" for each, or "failed <message>".
 */
package example.sql;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SqlApp {

	public static void main(String[] args) throws Exception {
		String url = args.length > 0 ? args[0] : "jdbc:h2:mem:shop";
		try (Connection connection = DriverManager.getConnection(url)) {
			System.out.println("database " + connection.getMetaData().getURL());
			BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			for (String line; (line = lines.readLine()) != null;) {
				line = line.trim();
				int space = line.indexOf(' ');
				if (space < 0) {
					continue;
				}
				String sql = line.substring(space + 1);
				try {
					if (line.startsWith("prepared ")) {
						String[] values = sql.split("\\s*\\|\\s*");
						try (PreparedStatement statement = connection.prepareStatement(values[0])) {
							for (int i = 1; i < values.length; i++) {
								statement.setString(i, values[i]);
							}
							System.out.println("ok " + (query(values[0]) ? rows(statement.executeQuery()) : statement.executeUpdate()));
						}
					} else {
						try (Statement statement = connection.createStatement()) {
							System.out.println("ok " + (query(sql) ? rows(statement.executeQuery(sql)) : statement.executeUpdate(sql)));
						}
					}
				} catch (SQLException e) {
					System.out.println("failed " + e.getMessage());
				}
			}
		}
	}

	private static boolean query(String sql) {
		return sql.regionMatches(true, 0, "SELECT", 0, 6);
	}

	private static int rows(ResultSet result) throws SQLException {
		int rows = 0;
		while (result.next()) {
			rows++;
		}
		return rows;
	}
}

/*
 * Opens a JDBC connection from the URL, user and password given as the first three arguments,
 * printing confirmation or the SQLException trace.
 */
package be.dradavia.iam.provisioning;

import java.sql.DriverManager;
import java.sql.SQLException;

public class DriverTest {
	
	public static void main(String[] args){
		String jdbcurl=args[0];
		String user=args[1];
		String password=args[2];
		try {
			DriverManager.getConnection(jdbcurl, user, password);
			System.out.println("created connection");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}

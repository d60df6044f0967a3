/*
 * Holds one lazily opened JDBC connection and runs the loader's SQL through it. setProps must come
 * first, because the driver, URL, credentials, table names and status codes are all read from
 * those properties. A run uses obtenerIdProceso for its id, inicioCifrasControl to create the
 * control row, insertaRegistro per line, then finCifrasControl or errorCifrasControl to update
 * that row, and closeConn last. Most methods log and swallow SQL failures; the list-based
 * insertaRegistro rethrows them.
 */
package com.dalmevo.nvomerc.carga;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class InsertaBD {

	private static final Logger log = Logger.getLogger(InsertaBD.class);

	/**
	 * Opened on first use by getConn and reused by later calls; stays null if opening failed.
	 */
	private Connection connection;

	private Properties props;

	/**
	 * Opens a connection only when none exists; on a driver or SQL error it logs and leaves
	 * connection null, so the caller's next statement fails.
	 */
	private void getConn() {

		if (connection == null) {
			try {
				String driverName = props.getProperty("database.driver");
				Class.forName(driverName);
				String url = props.getProperty("database.url");
				String username = props.getProperty("database.usr");
				String password = props.getProperty("database.pwd");
				connection = DriverManager.getConnection(url, username, password);
			} catch (ClassNotFoundException e) {
				log.error("Error al obtener conexión a BD", e);
			} catch (SQLException e) {
				log.error("Error al obtener conexión a BD", e);
			}
		}
	}

	/**
	 * Proposes the next id as the highest ID_PROCESO plus one. On an empty table MAX is NULL and
	 * getLong reads SQL NULL as 0, so the id is 0; any error leaves -1.
	 */
	public long obtenerIdProceso() {
		getConn();
		long idProceso = -1L;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.createStatement();
			rs = stmt
					.executeQuery("SELECT MAX(ID_PROCESO) + 1 FROM MXGES_ENVIO_PROCESOS");

			rs.next();

			idProceso = rs.getLong(1);

		} catch (Exception e) {
			log.error("Error al obtener idProceso", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return idProceso;
	}

	/**
	 * Creates the control row keyed by idProceso with the start time and the started status;
	 * leeArchivo ignores the returned flag.
	 */
	public boolean inicioCifrasControl(long idProceso, String nombreArchivo) {
		getConn();
		boolean insertoBien = false;
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			stmt.executeUpdate("INSERT INTO "
					+ props.getProperty("database.ctrl.table")
					+ " (ID_PROCESO, NOM_ARCHIVO_FISICO, CVE_PROCESO, FEC_INICIO_PROCESO, CVE_ESTATUS)"
					+ " VALUES (" + idProceso + ",'" + nombreArchivo + "','"
					+ props.getProperty("datablase.ctrl.cveproceso")
					+ "',sysdate, '"
					+ props.getProperty("datablase.ctrl.cveestatus.iniciado")
					+ "')");
			insertoBien = true;
		} catch (SQLException e) {
			log.error("Error al insertar cifras control", e);
		} finally {
			try {
				if (stmt != null)
					stmt.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return insertoBien;
	}

	/**
	 * Runs a complete statement with no parameters, logging and swallowing any error.
	 */
	public void insertaRegistro(String queryStr) {
		getConn();
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			stmt.executeUpdate(queryStr);

		} catch (Exception e) {
			log.error("Error al insertar registro", e);
		} finally {
			try {
				if (stmt != null)
					stmt.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Values are bound in list order from index 1, all as strings. Errors are logged here and
	 * rethrown, so the caller counts the line as an error.
	 */
	public void insertaRegistro(String queryStr, List<String> valores) throws SQLException {
		getConn();
		PreparedStatement stmt = null;
		try {
			stmt = connection.prepareStatement(queryStr);
			for (int i = 0; i < valores.size(); i++)
				stmt.setString(i + 1, valores.get(i));
			stmt.executeUpdate();

		} catch (Exception e) {
			log.error("Error al insertar registro", e);
			// Compiles with only SQLException declared because the try body throws no other
			// checked exception; the statement is still closed in finally.
			throw e;
		} finally {
			try {
				if (stmt != null)
					stmt.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Marks the run's control row finished with the given totals; an update matching no row, such
	 * as idProceso -1, changes nothing.
	 */
	public void finCifrasControl(long idProceso, int regsProcesados,
			int regExitosos, int regError) {
		getConn();
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			stmt.executeUpdate("UPDATE "
					+ props.getProperty("database.ctrl.table")
					+ " SET FEC_FIN_PROCESO = sysdate, CVE_ESTATUS = '"
					+ props.getProperty("datablase.ctrl.cveestatus.finalizado")
					+ "', REG_PROCESADOS = " + regsProcesados
					+ ", REG_EXITOSOS = " + regExitosos + ", REG_ERROR = "
					+ regError + " WHERE ID_PROCESO = " + idProceso);

		} catch (Exception e) {
			log.error("Error al actualizar cifras control Fin", e);
		} finally {
			try {
				if(stmt != null)
					stmt.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void errorCifrasControl(long idProceso, int regsProcesados,
			int regExitosos, int regError, String msgError) {
		getConn();
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			// Single quotes in the message are doubled so it stays inside the SQL literal, e.g.
			// it's becomes it''s; a null message is stored as the text null.
			stmt.executeUpdate("UPDATE "
					+ props.getProperty("database.ctrl.table")
					+ " SET FEC_FIN_PROCESO = sysdate, CVE_ESTATUS = '"
					+ props.getProperty("datablase.ctrl.cveestatus.error")
					+ "', REG_PROCESADOS = " + regsProcesados
					+ ", REG_EXITOSOS = " + regExitosos + ", REG_ERROR = "
					+ regError + ", DES_MENSAJE = '"
					+ (msgError == null ? null : msgError.replace("'", "''"))
					+ "' WHERE ID_PROCESO = " + idProceso);

		} catch (Exception e) {
			log.error("Error al actualizar cifras control Error", e);
		} finally {
			try {
				if (stmt != null)
					stmt.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * The field is not reset to null, so getConn would not reopen afterwards; this must be the
	 * last call.
	 */
	public void closeConn() {
		try {
			if (connection != null)
				connection.close();
		} catch (SQLException e) {
			log.error("Error al cerrar la conexión con BD: ", e);
		}

	}

	/**
	 * Must precede any database method, since getConn reads its settings from these properties.
	 */
	public void setProps(Properties props) {
		this.props = props;
	}

}

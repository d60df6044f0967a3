/*
 * Loads a pipe-delimited text file into a database table, one row per line, and records run totals
 * in a control table. main checks the five arguments (properties file, source, output and log
 * directories, file name), then leeArchivo loads the properties, which it shares with its
 * InsertaBD instance. leeArchivo then opens a control row and passes each line through validaLinea
 * and insertaLinea. Rejected lines are appended to a per-file error log whose path creaArchivoLog
 * derives from the properties, so they must be loaded first. After a complete read the totals are
 * stored and the file is moved, and the reader and connection are closed once the read is
 * attempted.
 */
package com.dalmevo.nvomerc.carga;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class CargaArchivo {

	private static final Logger log = Logger.getLogger(CargaArchivo.class);

	/**
	 * Accepts five word characters, an underscore, an eight-digit date starting with 20 (month
	 * 01–12, day 01–31, not checked against the month) and .txt.
	 */
	private static final String REG_EXP_ARCHIVO = "(\\w|\\d){5}_20\\d{2}(0[1-9]|1[012])(0[1-9]|[12][0-9]|3[01])\\.txt";

	/**
	 * Position of the field quoted at the start of every field-validation message.
	 */
	private static final int IDX_POLIZA = 10;

	/**
	 * Loaded in leeArchivo and read by every later step; the same object is handed to insertaBD.
	 */
	private Properties props;
	/**
	 * Set by creaArchivoLog before reading starts; errorLineaLog appends to this path.
	 */
	private String pathLog;

	public static void main(String[] args) {
		log.info("Iniciando....");
		for (int i = 0; i < args.length; i++)
			log.info(" Argumento[" + i + "]..... " + args[i]);

		if (validaArgumentos(args))
			new CargaArchivo().leeArchivo(args);
	}

	private InsertaBD insertaBD = new InsertaBD();

	/**
	 * Gathers every failure into one logged message instead of stopping at the first, so a single
	 * run reports each problem. args[0], the properties file, is not checked here; cargaProperties
	 * reports it later.
	 */
	public static boolean validaArgumentos(String[] args) {
		boolean valido = true;
		StringBuilder strErrores = new StringBuilder();

		if (args.length != 5) {
			strErrores
					.append("El shell fue invocado incorrectamente, uso: MXGES_CARGA_NOTIFICACIONES.sh APP_ORIGEN NOMBRE_ARCHIVO\n");
			valido = false;
		} else {
			if (!new File(args[1]).isDirectory()) {
				strErrores
						.append("El parametro APP_ORIGEN es incorrecto, no se encuentra registrado en los directorios: ("
								+ args[1] + " no existe)\n");
				valido = false;
			}

			if (!new File(args[2]).isDirectory()) {
				strErrores.append("Error de configuracion, el directorio: "
						+ args[2] + " no existe\n");
				valido = false;
			}

			if (!new File(args[3]).isDirectory()) {
				strErrores.append("Error de configuracion, el directorio: "
						+ args[3] + " no existe\n");
				valido = false;
			}

			if (!args[4].matches(REG_EXP_ARCHIVO)) {
				strErrores
						.append("El parametro NOMBRE_ARCHIVO es incorrecto, formato: PROCE_YYYYMMDD.txt, valor actual: "
								+ args[4] + "\n");
				valido = false;
			} else {
				// The source file's existence is checked only once its name is well-formed.
				if (!new File(args[1] + "/" + args[4]).isFile()) {
					strErrores.append("El archivo origen no existe: "
							+ args[1] + "/" + args[4]);
					valido = false;
				}
			}

		}

		if (!valido)
			log.error(strErrores.toString());

		return valido;
	}

	public void leeArchivo(String[] args) {
		String propFile = args[0];
		String origDir = args[1];
		String outDir = args[2];
		String logDir = args[3];
		String nombreArchivo = args[4];
		String pathArchivo = origDir + File.separator + nombreArchivo;

		log.debug("pathArchivo: " + pathArchivo);
		props = new Properties();
		// If the properties can't be read the method returns before any control row, log path or
		// connection is created.
		if (!cargaProperties(props, propFile))
			return;
		long idProceso = insertaBD.obtenerIdProceso();
		log.info(String.valueOf(idProceso));

		// obtenerIdProceso returns -1 when the query fails or there is no connection; in that case no
		// control row is created.
		if (idProceso != -1)
			insertaBD.inicioCifrasControl(idProceso,
					nombreArchivo);

		CSVReader reader = null;
		// Must follow cargaProperties, since the log name uses logfile.extension.
		creaArchivoLog(logDir, nombreArchivo);

		String[] nextLine;
		// Starts at 1, so it is the 1-based number of the current line and the stored ID_REGISTRO;
		// after the loop it is one past the count, e.g. three lines leave it at 4 and 3 is
		// reported.
		int numLinea = 1;
		int regExitosos = 0;
		int regError = 0;
		try {
			log.info("PathArchivo: " + pathArchivo);
			File file = new File(pathArchivo);
			// Fields are split on '|' and decoded with the charset named by file.encoding.
			reader = new CSVReader(new InputStreamReader(new FileInputStream(
					file), props.getProperty("file.encoding")), '|');
			log.info("Pase el reader");
			while ((nextLine = reader.readNext()) != null) {
				log.info(nextLine.length);
				// A line failing validation is never inserted; rejected lines and failed inserts
				// both count in regError.
				if (validaLinea(numLinea, nextLine)) {
					log.info("Paso la validacion");
					if (insertaLinea(numLinea, nextLine, idProceso))
						regExitosos++;
					else
						regError++;
				} else
					regError++;

				numLinea++;
			}
			log.info("regExitosos: " + regExitosos);
			log.info("regError: " + regError);
			log.info("numLinea: " + numLinea);
			insertaBD.finCifrasControl(idProceso, numLinea - 1, regExitosos,
					regError);
			// Reached only when the whole file was read, so a file that failed midway stays in the
			// source directory.
			copiaArchivo(outDir, origDir, nombreArchivo);

		} catch (FileNotFoundException e) {
			log.info("Archivo no encontrado: " + pathArchivo, e);
			// Nothing was read yet, so all counts are zero.
			insertaBD.errorCifrasControl(idProceso, 0, 0, 0, e.getMessage());
		} catch (Exception e) {
			log.info("Error al leer el archivo: " + pathArchivo, e);
			// Records the counts reached before the failure.
			insertaBD.errorCifrasControl(idProceso, numLinea - 1, regExitosos,
					regError, e.getMessage());
		}  finally {
			log.info("Finalizando");
			// The reader is closed here when it was opened; the DB connection always.
			cierraRecursos(reader, pathArchivo);
		}
	}

	/**
	 * Requires exactly file.numcampos fields, then trims each field in place, so insertaLinea
	 * receives the trimmed values, and matches it against regexp.campoN, N being its position.
	 * Every failing field is logged, not just the first.
	 */
	private boolean validaLinea(int numLinea, String[] nextLine) {
		boolean valido = true;

		if (nextLine.length == Integer
				.parseInt(props.getProperty("file.numcampos"))) {
			for (int i = 0; i < nextLine.length; i++) {
				nextLine[i] = nextLine[i].trim();
				if (!nextLine[i].matches(props.getProperty("regexp.campo" + i)))	{
					errorLineaLog(
							numLinea,
							"Poliza No. [" + nextLine[IDX_POLIZA] + "] El campo " + props.getProperty("nombre.campo" + i)
									+ " es incorrecto: '" + nextLine[i]
									+ "' -> "
									+ props.getProperty("msgvalida.campo" + i));
					valido = false;
				}
			}
		} else {
			errorLineaLog(numLinea,
					"El numero de campos es incorrecto: " + nextLine.length);
			valido = false;
		}

		return valido;
	}

	private boolean cargaProperties(Properties props, String propFile) {
		log.info(propFile);
		boolean cargado = false;

		try (FileInputStream in = new FileInputStream(propFile)) {
			props.load(in);
			// The properties reach insertaBD before any database call, because its connection
			// settings are read from them.
			insertaBD.setProps(props);
			cargado = true;
		} catch (FileNotFoundException e) {
			log.error("Archivo no encontrado: " + propFile, e);
		} catch (IOException e) {
			log.error("Error al leer el archivo: " + propFile, e);
		}

		return cargado;
	}

	private void creaArchivoLog(String logDir, String nombreArchivo) {
		// Drops the last three characters (the txt of a validated name) and keeps the dot, so
		// X.txt with extension log becomes logDir/X.log.
		pathLog = logDir + "/"
				+ nombreArchivo.substring(0, nombreArchivo.length() - 3)
				+ props.getProperty("logfile.extension");
	}

	private void errorLineaLog(int numLinea, String detalleError) {
		try {
			// Opens in append mode on each call, so errors from every line, and from earlier runs
			// with the same file name, accumulate; the file only appears once an error is written.
			PrintWriter out = new PrintWriter(new FileWriter(pathLog, true));
			out.println("Error en la linea No. " + numLinea + ": "
					+ detalleError);
			out.close();
		} catch (IOException e) {
			log.error("Error al escribir en el archivo log: " + pathLog, e);
		}
	}

	/**
	 * Builds one INSERT per line: ID_REGISTRO gets the line number, ID_PROCESO the run id and
	 * SW_REINTENTABLE 'S', followed by the columns nombre.campo0 onward in field order.
	 */
	private boolean insertaLinea(int numLinea, String[] nextLine,
			long idProceso) {
		boolean insertoOk = false;
		// INSERT INTO
		StringBuilder query = new StringBuilder("INSERT INTO ");
		query.append(props.getProperty("database.table"))
				.append(" (ID_REGISTRO, ID_PROCESO, SW_REINTENTABLE, ");
		// The column list uses the configured count while the values use the line's length; they
		// agree because validaLinea already checked it.
		int nCampos = Integer.parseInt(props.getProperty("file.numcampos"));
		log.info("nCampos: " + nCampos);
		for (int i = 0; i < nCampos; i++) {
			query.append(props.getProperty("nombre.campo" + i));
			if (i < nCampos - 1)
				query.append(", ");
		}
		query.append(") VALUES (" + numLinea + ", " + idProceso + ", 'S', ");

		List<String> valores = new ArrayList<String>();
		String fecha = "";
		// Each field gets a ? bound from valores in order, so placeholders and bound values match
		// in number. For a three-field line numbered 5 in run 12 this yields VALUES (5, 12, 'S',
		// ?, ?, TO_DATE(?, 'DD/MM/YYYY')) with three strings bound.
		for (int i = 0; i < nextLine.length; i++) {
			String valor;
			// campo 68 se registra con la fecha del sistema
			if (i == 68) {
				// This field's text is left out of valores, so the next ? binds the following
				// field.
				valor = "sysdate";
			} else {
				valor = "?";
				valores.add(nextLine[i]);
			}
			// el ultimo campo es una fecha y se envuelve en TO_DATE
			if (i == nextLine.length - 1) {
				query.append("TO_DATE(" + valor + ", 'DD/MM/YYYY')");
				fecha = nextLine[i];
			} else {
				query.append(valor).append(", ");
			}
		}
		query.append(")");

		String sql = query.toString();
		
		log.info("|" + sql);
		log.info("f: " + fecha);
		try {
			insertaBD.insertaRegistro(sql, valores);
			insertoOk = true;
		} catch (Exception e) {
			errorLineaLog(numLinea,
					"Error encontrado al insertar en BD: " + e.getMessage());
		}

		return insertoOk;
	}

	private void copiaArchivo(String outDir, String origDir, String nombreArchivo) {
		try {
			// A backslash separator selects the Windows move command; elsewhere the command comes
			// from file.move.command. exec only starts the process and its exit status is not
			// read, so only a failure to start it is logged.
			if (File.separator.equals("\\")) {
				Runtime.getRuntime().exec(
						"cmd /c move " + origDir + File.separator
								+ nombreArchivo + " " + outDir + File.separator);
			} else {
				Runtime.getRuntime()
						.exec(props.getProperty("file.move.command")
								+ " "
								+ origDir
								+ File.separator
								+ nombreArchivo
								+ " "
								+ outDir
								+ File.separator);
			}
		} catch (IOException e) {
			log.error("Error al copiar el archivo", e);
		}
	}

	private void cierraRecursos(CSVReader reader, String pathArchivo) {
		// reader is null when the file could not be opened.
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				log.error("Error al cerrar el archivo: " + pathArchivo, e);
			}
		}
		insertaBD.closeConn();
	}

}

/*
 * Runs the loader's main entry point end to end against a throwaway H2 database in Oracle mode,
 * built from the delivered schema script, and checks the control row, inserted rows, per-file log
 * and file move. Each test writes an input file through carga, using a properties copy from config
 * whose database.url points at that database, then reads results back with control, cuenta and
 * lineasLog. A log4j appender attached in inicia collects ERROR messages for failures reported
 * only through logging; termina detaches it and closes the connection.
 */
package com.dalmevo.nvomerc.carga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Corre CargaArchivo.main con el archivo de configuracion y el esquema que se entregan, cambiando
 * solo database.url por una base H2 de prueba.
 */
public class CargaArchivoTest {

	/**
	 * Follows the PROCE_YYYYMMDD.txt pattern the loader requires; lineasLog expects the log under
	 * the same stem with a .log extension.
	 */
	private static final String ARCHIVO = "PROCE_20261217.txt";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File entrada, procesados, logs;
	private String url;
	private Connection conn;
	/**
	 * Shared by both main calls within a test, so index 0 and index 1 follow call order.
	 */
	private final List<String> errores = new ArrayList<String>();
	private final AppenderSkeleton captura = new AppenderSkeleton() {
		protected void append(LoggingEvent evento) {
			// Only ERROR events are kept, as rendered text, so informational logging never shifts
			// the expected counts.
			if (evento.getLevel() == Level.ERROR)
				errores.add(evento.getRenderedMessage());
		}

		public void close() {
		}

		public boolean requiresLayout() {
			return false;
		}
	};

	@Before
	public void inicia() throws Exception {
		entrada = tmp.newFolder("entrada", "APP1");
		procesados = tmp.newFolder("procesados");
		logs = tmp.newFolder("log");
		// The database file sits under the per-test temporary root, so every test starts from an
		// empty schema; MODE=Oracle lets the Oracle-targeted script run.
		url = "jdbc:h2:" + tmp.getRoot().getAbsolutePath() + "/bd;MODE=Oracle";
		// INIT runs the schema script on connect; the script path is relative to the working
		// directory, so tests must run from the project root.
		conn = DriverManager.getConnection(url + ";INIT=RUNSCRIPT FROM '"
				+ new File("sql/MXGES_CARGA_NOTIFICACIONES.sql").getAbsolutePath() + "'", "sa", "");
		Logger.getLogger(CargaArchivo.class).addAppender(captura);
	}

	@After
	public void termina() throws Exception {
		Logger.getLogger(CargaArchivo.class).removeAppender(captura);
		conn.close();
	}

	/**
	 * cambios holds key/value pairs read two at a time, e.g. config("file.encoding", "NO-EXISTE")
	 * overrides one key; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private String config(String... cambios) throws Exception {
		Properties props = new Properties();
		props.load(new FileInputStream("config/MXGES_CARGA_NOTIFICACIONES.properties"));
		props.setProperty("database.url", url);
		for (int i = 0; i < cambios.length; i += 2)
			props.setProperty(cambios[i], cambios[i + 1]);
		File archivo = tmp.newFile();
		props.store(new FileOutputStream(archivo), null);
		return archivo.getPath();
	}

	/**
	 * Builds a 70-field pipe-separated line with "dato" everywhere except field 0, the policy at
	 * 10, "ignorado" at 68 and the DD/MM/YYYY date at 69.
	 */
	private static String linea(String campo0, String poliza, String fecha) {
		String[] campos = new String[70];
		Arrays.fill(campos, "dato");
		campos[0] = campo0;
		campos[10] = poliza;
		campos[68] = "ignorado";
		campos[69] = fecha;
		return String.join("|", campos);
	}

	private void carga(String config, String... lineas) throws Exception {
		Files.write(new File(entrada, ARCHIVO).toPath(), Arrays.asList(lineas), StandardCharsets.UTF_8);
		// Arguments in order: configuration path, origin directory, processed directory, log
		// directory, file name.
		CargaArchivo.main(new String[] { config, entrada.getPath(), procesados.getPath(), logs.getPath(), ARCHIVO });
	}

	private String control() throws Exception {
		// Asserts exactly one control row and renders it as "status processed ok error message",
		// e.g. "FIN 5 3 2 null" when no message is stored.
		ResultSet rs = conn.createStatement().executeQuery("SELECT CVE_ESTATUS, REG_PROCESADOS, REG_EXITOSOS,"
				+ " REG_ERROR, DES_MENSAJE FROM MXGES_ENVIO_PROCESOS");
		assertTrue(rs.next());
		String fila = rs.getString(1) + " " + rs.getInt(2) + " " + rs.getInt(3) + " " + rs.getInt(4) + " " + rs.getString(5);
		assertFalse(rs.next());
		return fila;
	}

	private int cuenta(String tabla) throws Exception {
		ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM " + tabla);
		rs.next();
		return rs.getInt(1);
	}

	private List<String> lineasLog() throws Exception {
		return Files.readAllLines(new File(logs, "PROCE_20261217.log").toPath());
	}

	private void esperaMovimiento() throws Exception {
		File movido = new File(procesados, ARCHIVO);
		// Polls up to 100 times at 100 ms, about ten seconds, because the move may finish after
		// main returns.
		for (int i = 0; i < 100 && !movido.isFile(); i++)
			Thread.sleep(100);
		assertTrue(movido.isFile());
		assertFalse(new File(entrada, ARCHIVO).exists());
	}

	@Test
	public void cargaLineasValidasYRegistraLasRechazadas() throws Exception {
		carga(config(), linea("a", "1234567", "17/12/2026"), linea(" b ", "7654321", "01/02/2025"),
				linea("c", "X12", "31/02"), "a|b|c", linea("d", "42", "31/12/2024"));

		assertEquals("FIN 5 3 2 null", control());
		ResultSet rs = conn.createStatement().executeQuery("SELECT ID_REGISTRO, ID_PROCESO, SW_REINTENTABLE,"
				+ " CAMPO00, NUM_POLIZA, FEC_CARGA, FECHA FROM MXGES_NOTIFICACIONES ORDER BY ID_REGISTRO");
		String[][] esperado = { { "1", "a", "1234567", "2026-12-17" }, { "2", "b", "7654321", "2025-02-01" },
				{ "5", "d", "42", "2024-12-31" } };
		for (String[] fila : esperado) {
			assertTrue(rs.next());
			assertEquals(fila[0], rs.getString(1));
			assertEquals(0, rs.getLong(2));
			assertEquals("S", rs.getString(3));
			assertEquals(fila[1], rs.getString(4));
			assertEquals(fila[2], rs.getString(5));
			assertEquals(LocalDate.now(), rs.getDate(6).toLocalDate());
			assertEquals(fila[3], rs.getDate(7).toString());
		}
		assertFalse(rs.next());
		assertEquals(Arrays.asList(
				"Error en la linea No. 3: Poliza No. [X12] El campo NUM_POLIZA es incorrecto: 'X12' -> Debe ser numerico, de 1 a 20 digitos",
				"Error en la linea No. 3: Poliza No. [X12] El campo FECHA es incorrecto: '31/02' -> Debe ser una fecha DD/MM/YYYY",
				"Error en la linea No. 4: El numero de campos es incorrecto: 3"), lineasLog());
		esperaMovimiento();
	}

	@Test
	public void lineaRechazadaPorLaBaseCuentaComoError() throws Exception {
		// 101 characters pass validation but exceed the CAMPO00 column, so the failure comes from
		// the insert itself.
		char[] largo = new char[101];
		Arrays.fill(largo, 'x');
		carga(config(), linea("a", "1", "17/12/2026"), linea(new String(largo), "2", "17/12/2026"));

		assertEquals("FIN 2 1 1 null", control());
		assertEquals(1, cuenta("MXGES_NOTIFICACIONES"));
		// El mensaje de H2 ocupa mas de una linea del .log.
		String log = String.join("\n", lineasLog());
		assertTrue(log, log.startsWith("Error en la linea No. 2: Error encontrado al insertar en BD: "));
		// Only one error header in the whole log, so the multi-line database message is logged
		// once.
		assertEquals(log.indexOf("Error en la linea"), log.lastIndexOf("Error en la linea"));
		esperaMovimiento();
	}

	@Test
	public void lecturaFallidaMarcaErrorYDejaElArchivo() throws Exception {
		// An unknown charset makes reading fail: status ERR, zero counts, and the message carries
		// the encoding name.
		carga(config("file.encoding", "NO-EXISTE"), linea("a", "1", "17/12/2026"));

		assertEquals("ERR 0 0 0 NO-EXISTE", control());
		assertEquals(0, cuenta("MXGES_NOTIFICACIONES"));
		// Gives any delayed move time to happen before asserting the file stayed put.
		Thread.sleep(500);
		assertTrue(new File(entrada, ARCHIVO).isFile());
		assertEquals(0, procesados.list().length);
	}

	@Test
	public void argumentosInvalidosSeReportanJuntosYNoCarganNada() throws Exception {
		String config = config();
		CargaArchivo.main(new String[] { config, "/no/existe/APP9", "/no/existe/proc", "/no/existe/log", ARCHIVO });
		// All four argument problems arrive together in a single ERROR message, and no control row
		// is created.
		assertEquals(1, errores.size());
		String error = errores.get(0);
		assertTrue(error, error.contains("El parametro APP_ORIGEN es incorrecto")
				&& error.contains("el directorio: /no/existe/proc no existe")
				&& error.contains("el directorio: /no/existe/log no existe")
				&& error.contains("El archivo origen no existe: /no/existe/APP9/" + ARCHIVO));

		new File(entrada, "notificaciones.txt").createNewFile();
		CargaArchivo.main(new String[] { config, entrada.getPath(), procesados.getPath(), logs.getPath(),
				"notificaciones.txt" });
		assertEquals(2, errores.size());
		// The expected message ends with a newline that is part of the logged text.
		assertEquals("El parametro NOMBRE_ARCHIVO es incorrecto, formato: PROCE_YYYYMMDD.txt, valor actual: "
				+ "notificaciones.txt\n", errores.get(1));
		assertEquals(0, cuenta("MXGES_ENVIO_PROCESOS"));
	}

	@Test
	public void menosDeCincoArgumentosMuestraElUso() throws Exception {
		// One argument and no arguments each log the usage message without touching the database.
		CargaArchivo.main(new String[] { entrada.getPath() });
		CargaArchivo.main(new String[0]);

		assertEquals(2, errores.size());
		assertTrue(errores.get(0).startsWith("El shell fue invocado incorrectamente, uso: MXGES_CARGA_NOTIFICACIONES.sh"));
		assertEquals(0, cuenta("MXGES_ENVIO_PROCESOS"));
	}
}

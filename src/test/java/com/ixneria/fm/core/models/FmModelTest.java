/*
 * Exercises the static FmModel facade with the Cliente and Pais fixtures: two-way class
 * registration, reinitialising under a separate class loader, QUERY and ALL conversion, sequence
 * filling and Hibernate proxy unwrapping. FmModel is initialised once before all tests. The first
 * test destroys and reinitialises it, so it must leave FmModel initialised for whichever test runs
 * next.
 */
package com.ixneria.fm.core.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixneria.fm.core.enumerations.EFmContentType;
import com.ixneria.fm.core.services.IBaseService;
import com.ixneria.fm.csm.models.CsmMappingContext;
import com.ixneria.fm.fixtures.Cliente;
import com.ixneria.fm.fixtures.Pais;
import com.ixneria.fm.fixtures.dtos.ClienteDto;
import com.ixneria.fm.fixtures.dtos.PaisDto;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.proxy.HibernateProxy;
import org.junit.BeforeClass;
import org.junit.Test;

public class FmModelTest {
	@BeforeClass
	public static void init() {
		FmModel.init();
	}

	private static Pais pais(long id, String nombre) {
		Pais pais = new Pais();
		pais.setPaisId(id);
		pais.setNombre(nombre);
		return pais;
	}

	private static Cliente cliente(long id, Pais pais) {
		Cliente cliente = new Cliente();
		cliente.setClienteId(id);
		cliente.setPais(pais);
		// Keeps the foreign-key value in step with the association, and null when there is no
		// country.
		cliente.setPaisId(pais == null ? null : pais.getPaisId());
		return cliente;
	}

	@Test
	public void initRegistersEachPairBothWays() throws Exception {
		assertTrue(FmModel.isInitialized());
		assertEquals(Pais.class, FmModel.getClass(PaisDto.class));
		assertEquals(PaisDto.class, FmModel.getClass(Pais.class));
		assertEquals(Cliente.class, FmModel.getClass(ClienteDto.class));
		assertEquals(ClienteDto.class, FmModel.getClass(Cliente.class));
		FmModel.destroy();
		assertFalse(FmModel.isInitialized());
		// Packs the compiled fixture classes into a throwaway jar; directory entries need the
		// trailing slash.
		File jar = File.createTempFile("fixtures", ".jar");
		jar.deleteOnExit();
		Path classes = Paths.get("target/test-classes");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
				Stream<Path> files = Files.walk(classes.resolve("com/ixneria/fm/fixtures"))) {
			for (Path file : (Iterable<Path>) files::iterator) {
				boolean directory = Files.isDirectory(file);
				out.putNextEntry(new JarEntry(classes.relativize(file) + (directory ? "/" : "")));
				if (!directory)
					Files.copy(file, out);
			}
		}
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		// A null parent means this loader sees only the jar and the platform's own classes, not
		// the test's class path.
		thread.setContextClassLoader(new URLClassLoader(new URL[] {jar.toURI().toURL()}, null));
		FmModel.init();
		// Restored straight after init so that later code does not resolve classes through the jar
		// loader.
		thread.setContextClassLoader(loader);
		assertTrue(FmModel.isInitialized());
		// The key must still be the class the test itself loads, not a copy defined by the jar
		// loader.
		assertEquals(ClienteDto.class, FmModel.getClass(Cliente.class));
	}

	@Test
	public void queryCopiesMarkedFieldsOnly() {
		Pais peru = pais(1, "Peru");
		Cliente ana = cliente(7, peru);
		// A self-reference builds a cycle that the context must resolve.
		ana.setReferido(ana);
		CsmMappingContext context = new CsmMappingContext();
		ClienteDto first = (ClienteDto) FmModel.getDto(ana, context, EFmContentType.QUERY);
		// Sharing one context with the same Pais instance must yield one shared PaisDto.
		ClienteDto second = (ClienteDto) FmModel.getDto(cliente(8, peru), context, EFmContentType.QUERY);
		assertEquals(Long.valueOf(7), first.getClienteId());
		// paisId and the nested nombre are expected to be null because QUERY copies only
		// query-marked fields.
		assertNull(first.getPaisId());
		assertEquals(Long.valueOf(1), first.getPais().getPaisId());
		assertNull(first.getPais().getNombre());
		assertSame(first.getPais(), second.getPais());
		assertSame(first, first.getReferido());
		ClienteDto sinPais = (ClienteDto) FmModel.getDto(cliente(9, null), EFmContentType.QUERY);
		// A client without a country is expected to get a placeholder PaisDto whose id is -1.
		assertEquals(Long.valueOf(-1), sinPais.getPais().getPaisId());
		assertNull(FmModel.getDto(null, EFmContentType.QUERY));
	}

	@Test
	public void allMapsTheGraphBothWays() {
		ClienteDto dto = (ClienteDto) FmModel.getDto(cliente(7, pais(1, "Peru")), EFmContentType.ALL);
		assertEquals(Long.valueOf(1), dto.getPaisId());
		assertEquals("Peru", dto.getPais().getNombre());
		Cliente back = (Cliente) FmModel.getEntity(dto, EFmContentType.ALL);
		assertEquals(Long.valueOf(7), back.getClienteId());
		assertEquals(Long.valueOf(1), back.getPaisId());
		assertEquals("Peru", back.getPais().getNombre());
		// ALL mode gives the same placeholder; converting back is expected to leave paisId null
		// even after the DTO sets it to 5.
		ClienteDto sinPais = (ClienteDto) FmModel.getDto(cliente(9, null), EFmContentType.ALL);
		assertEquals(Long.valueOf(-1), sinPais.getPais().getPaisId());
		sinPais.setPaisId(5L);
		assertNull(((Cliente) FmModel.getEntity(sinPais, EFmContentType.ALL)).getPaisId());
	}

	@Test
	public void sequenceFillsOnlyDefaultKeys() {
		AtomicLong next = new AtomicLong(40);
		// A counter starting at 40 answers 41, 42 and so on for the cliente sequence, and -1 for
		// any other name.
		IBaseService service = name -> name.equals("cliente") ? next.incrementAndGet() : -1;
		ClienteDto dto = new ClienteDto();
		FmModel.getSequenceValue(dto, service);
		assertEquals(Long.valueOf(41), FmModel.getKeyValue(dto));
		// The key now holds 41, not its default null, so this call leaves it alone.
		FmModel.getSequenceValue(dto, service);
		assertEquals(Long.valueOf(41), dto.getClienteId());
		FmModel.setDefaultSequenceValue(dto);
		assertNull(dto.getClienteId());
		FmModel.getSequenceValue(dto, service);
		assertEquals(Long.valueOf(42), dto.getClienteId());
		PaisDto pais = new PaisDto();
		// The key is expected to stay null, so the -1 answer is never written to the Pais key.
		FmModel.getSequenceValue(pais, service);
		assertNull(pais.getPaisId());
	}

	@Test
	public void proxiesAreUnwrapped() {
		SessionFactory factory = new Configuration().addAnnotatedClass(Pais.class).addAnnotatedClass(Cliente.class)
				.setProperty("hibernate.connection.url", "jdbc:h2:mem:fm")
				.setProperty("hibernate.hbm2ddl.auto", "create").buildSessionFactory();
		try (Session session = factory.openSession()) {
			session.beginTransaction();
			Pais peru = pais(1, "Peru");
			session.save(peru);
			session.save(cliente(7, peru));
			// Flushing and clearing detaches everything, so the next get reads from H2; the test
			// expects its pais association to come back as a proxy.
			session.flush();
			session.clear();
			Cliente cliente = session.get(Cliente.class, 7L);
			assertTrue(cliente.getPais() instanceof HibernateProxy);
			Pais pais = ((Cliente) FmModel.initializeEntity(cliente)).getPais();
			assertFalse(pais instanceof HibernateProxy);
			assertEquals("Peru", pais.getNombre());
			session.clear();
			// load returns an uninitialised proxy without reading the row.
			Pais proxy = session.load(Pais.class, 1L);
			assertTrue(proxy instanceof HibernateProxy);
			Pais real = (Pais) FmModel.initialize(proxy);
			assertFalse(real instanceof HibernateProxy);
			assertEquals("Peru", real.getNombre());
			assertEquals("Peru", ((PaisDto) FmModel.getDto(proxy, EFmContentType.ALL)).getNombre());
		}
		factory.close();
	}
}

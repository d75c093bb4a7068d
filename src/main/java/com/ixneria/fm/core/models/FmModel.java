/*
 * Scans a configured package, either on disk or inside a jar, for classes carrying FmLinkMark, and
 * pairs each annotated class with the persistence class the annotation names. Each pair is
 * registered both in a CsmFactory and in an Orika MapperFactory, and CsmFactory then generates its
 * mapper code. The remaining static methods convert between FmEntity and FmDto instances using
 * that shared static state, so init must succeed before any of them is called. QUERY conversions
 * use the generated mappers with an optional identity cache, and all other content types go
 * through Orika. processNull then adjusts the fields whose attribute is null-marked.
 */
package com.ixneria.fm.core.models;

import com.ixneria.fm.core.annotations.FmLinkMark;
import com.ixneria.fm.core.dtos.FmDto;
import com.ixneria.fm.core.enumerations.EFmContentType;
import com.ixneria.fm.core.persistences.FmEntity;
import com.ixneria.fm.core.services.IBaseService;
import com.ixneria.fm.csm.generators.CsmGeneratedMapperBase;
import com.ixneria.fm.csm.metadatas.CsmClassMapBuilder;
import com.ixneria.fm.csm.metadatas.CsmFieldMap;
import com.ixneria.fm.csm.models.CsmFactory;
import com.ixneria.fm.csm.models.CsmMappingContext;
import com.ixneria.fm.csm.utils.CsmProperties;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javolution.util.FastMap;
import javolution.util.FastSet;

import ma.glasnost.orika.MapperFacade;
import ma.glasnost.orika.MapperFactory;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.impl.DefaultMapperFactory;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;

public class FmModel implements IFmBasicModel{
	//**********************************************************************************
    // Properties
    //**********************************************************************************
	private static final Logger LOG = Logger.getLogger(FmModel.class);

	private static final long serialVersionUID = -296567225963585135L;
	/**
	 * Set true only at the end of a successful init; destroy clears it but leaves both factories
	 * in place.
	 */
	private static boolean initialized = false;
	private static CsmFactory csmFactory; 
	private static MapperFactory mapperFactory;
	
	//**********************************************************************************
    // Getters & Setters
    //**********************************************************************************
	public static boolean isInitialized() {
		return initialized;
	}
	
	//**********************************************************************************
    // Private Methods
    //**********************************************************************************
	@SuppressWarnings({"rawtypes"})
	private static Class[] getClasses(final String packageName, final String jarName) throws Exception {
        // getResources yields one URL per classpath root holding the package path, for example
        // "com/ixneria/fm" for "com.ixneria.fm".
        final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        assert classLoader != null;
        final String path = packageName.replace('.', '/');
        final Enumeration<URL> resources = classLoader.getResources(path);
        final List<File> dirs = new ArrayList<>();
        while (resources.hasMoreElements()) {
            final URL resource = resources.nextElement();
            // URL paths encode spaces as %20, and only that escape is undone before the path is
            // turned into a File.
            dirs.add(new File(resource.getFile().replaceAll("%20", " ")));
        }
        final ArrayList<Class> classes = new ArrayList<>();
        for (final File directory : dirs) {
            classes.addAll(findClasses(directory, packageName, jarName));
        }
        return classes.toArray(new Class[classes.size ()]);
    }
	
	@SuppressWarnings("rawtypes")
	private static List<Class> findClasses(final File directory, final String packageName, final String jarName) throws Exception {
        final List<Class> classes = new ArrayList<>();
        // Any path containing "jar" is treated as pointing into an archive, and the archive path
        // is cut just after the first "jar". For example, "file:/C:/libs/fm.jar!/com/x" becomes
        // "file:/C:/libs/fm.jar", and then "C:/libs/fm.jar" if that file exists, or
        // "/C:/libs/fm.jar" otherwise.
        if (directory.getAbsolutePath().indexOf("jar") != -1){
        	int posicion = directory.getPath().indexOf("jar");
        	
        	String ruta = directory.getPath().substring(0, posicion) + "jar";
        	if (ruta.indexOf("file") != -1){
        		if (new File(ruta.substring("file:/".length())).exists())
        			ruta = ruta.substring("file:/".length());
        		else 
        			ruta = ruta.substring("file:".length());
        	}
        	final JarFile jar = new JarFile(ruta);
        	final Enumeration<JarEntry> entries = jar.entries();
        	while (entries.hasMoreElements()) {
        	    final JarEntry file = entries.nextElement();
        	    final String entry_name = file.getName();
        	    
        	    // The trailing slash also admits subpackages. The prefix length is stripped from
        	    // the start of the entry name, so "com/x/a/B.class" with package "com.x" gives
        	    // "a/B", then class "com.x.a.B"; the 6 is the length of ".class".
        	    String newPackage = packageName.replace(".", "/")+"/";
        	    if (entry_name.contains(newPackage)&&entry_name.endsWith(".class")){
        	    	String newClass = entry_name.substring(newPackage.length());
        	    	classes.add(Class.forName(packageName + '.' + newClass.substring(0, newClass.length() - 6).replace('/', '.')));
        	    }	    
        	}
        	jar.close();
        }
        // A path inside a jar does not exist as a File, so after an archive scan this returns only
        // the jar's classes.
        if (!directory.exists()) {
        	return classes;
        }
        final File[] files = directory.listFiles();
        for (final File file : files) {
            if (file.isDirectory()) {
                assert !file.getName().contains(".");
                // Recursion extends the package name with each subdirectory name, so nested
                // classes directories map to nested packages.
                classes.addAll(findClasses(file, packageName + "." + file.getName(), jarName));
            } else if (file.getName().endsWith(".class")) {
                classes.add(Class.forName(packageName + '.' + file.getName().substring(0, file.getName().length() - 6)));
            }
        }
        return classes;
    }

	@SuppressWarnings({ "rawtypes"})
	private static FastMap<Class,Class> getMapping() throws Exception{
		FastMap<Class,Class> map = new FastMap<Class,Class>();
		String folder = null;
		String jar = null;
		Class[] classes = null;

		folder = CsmProperties.getProperty("fm.base.package");
		jar = CsmProperties.getProperty("fm.base.jar");
		classes = getClasses(folder, jar);
		
		
		if (classes == null) return map;	
		
		for (Class<?> cls : classes){	
			Annotation[] annotations = cls.getAnnotations(); 
			for (Annotation annotation : annotations){
				// Keyed by the persistence class; if two classes name the same persistence class,
				// the later one scanned replaces the earlier.
				if(annotation instanceof FmLinkMark){
					FmLinkMark link = (FmLinkMark)annotation;
					map.put(link.persistence(), cls);
				}
			}
		}
		return map;
	}
	
	//**********************************************************************************
    // Public Static Methods
    //**********************************************************************************
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void init(){
		try {
			// The scan runs before the flag is reset, so a scan failure leaves the previous flag
			// value and factories untouched.
			FastMap<Class,Class> map = getMapping();
			
			initialized = false;
			
			// Both factories are rebuilt on every call, which drops any earlier registrations.
			csmFactory = CsmFactory.init();		
			mapperFactory = new DefaultMapperFactory.Builder().build();
			
			for (Map.Entry<Class,Class> e: map.entrySet()){
				csmFactory.registerClassMap(CsmClassMapBuilder.map(e.getKey(),e.getValue()).init().toClassMap());
				mapperFactory.registerClassMap(
						mapperFactory.classMap(e.getKey(),e.getValue()).byDefault().toClassMap());
			}
			
			// Code generation runs only after every pair has been registered in csmFactory.
			csmFactory.generatedCode();
			
			initialized = true;
			
		} catch (ClassNotFoundException e) {
			// All failures are only logged. If a failure happens after the reset above,
			// initialized stays false.
			LOG.error(e.getMessage(), e);
		} catch (IOException ioEx) {
			LOG.error(ioEx.getMessage(), ioEx);
		} catch (Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}
	
	public static void destroy(){
		initialized = false;
	}
	
	
	/**
	 * Works toward the entity. For each null-marked field, it reads the nested object at the
	 * destination expression on the DTO and reads that object's null property. If the property's
	 * string form equals the null value, for example a nested id of 0 against a null value of "0",
	 * the entity property named by the null property is set to null.
	 */
	public static void processNull(FmDto dto, FmEntity e){
		FastSet<CsmFieldMap> fields = csmFactory.getFieldMaps(dto.getClass());
		try {
			if (fields != null){
				for (CsmFieldMap field : fields ){
					if (field.getAttribute() != null){
						if (field.getAttribute().isNullMark()){
							Object value = PropertyUtils.getProperty(dto, field.getDestination().getExpression());
							if (value != null) {
								value = PropertyUtils.getProperty(value, field.getAttribute().getNullProperty());
								if (value != null && value.toString().equals(field.getAttribute().getNullValue()))
									PropertyUtils.setProperty(e, field.getAttribute().getNullProperty(), null);
							}
						}
					}
				}
			}
		} catch (Exception e1) {
			// Errors are printed and swallowed, so fields handled before the failure keep their
			// changes.
			e1.printStackTrace();
		}
		
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void processNull(FmEntity e, FmDto dto){
		FastSet<CsmFieldMap> fields = csmFactory.getFieldMaps(dto.getClass());
		try {
			if (fields != null){
				for (CsmFieldMap field : fields ){
					if (field.getAttribute() != null){
						if (field.getAttribute().isNullMark()){
							Object value = PropertyUtils.getProperty(e, field.getDestination().getExpression());
							Object valueDto = null;
							if (value == null) {
								FmDto newDto = (FmDto)field.getDestination().getType().newInstance();
								
								PropertyUtils.setProperty(dto, field.getDestination().getExpression(), newDto);
							
								FastSet<CsmFieldMap> fieldsDto = csmFactory.getFieldMaps(field.getDestination().getType());
								
								for (CsmFieldMap fieldDto : fieldsDto){
									// A long or Long source field converts the null value with
									// Long.valueOf and stops the search. Any other match stores
									// the raw string and keeps scanning, so a later match can
									// replace it.
									if (fieldDto.getSource().getExpression().equals(field.getAttribute().getNullProperty())){
										if (fieldDto.getSource().getType() == Long.TYPE || 
												fieldDto.getSource().getType() == Long.class) {
											valueDto = Long.valueOf(field.getAttribute().getNullValue());
											break;
										}
										else
											valueDto = field.getAttribute().getNullValue();
									}
								}
								
								PropertyUtils.setProperty(newDto, field.getAttribute().getNullProperty(), valueDto);
							}
						}
					}
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
	}
	
	/**
	 * The entity class is resolved from the DTO class, and the generated mapper for that pair
	 * supplies the key; the two sequence methods below resolve their mapper the same way.
	 */
	public static Object getKeyValue(FmDto dto){
		Class<?> classEntity = csmFactory.getClass(dto.getClass());
		Class<?> classDto = dto.getClass();

		CsmGeneratedMapperBase mapper = csmFactory.getMapperGenerated(classEntity, classDto);
		
		return mapper.getKeyValue(dto);
	}
	
	public static void getSequenceValue(FmDto dto, IBaseService service ){
		Class<?> classEntity = csmFactory.getClass(dto.getClass());
		Class<?> classDto = dto.getClass();

		CsmGeneratedMapperBase mapper = csmFactory.getMapperGenerated(classEntity, classDto);
		mapper.getSequenceValue(dto, service);
	}
	public static void setDefaultSequenceValue(FmDto dto){
		Class<?> classEntity = csmFactory.getClass(dto.getClass());
		Class<?> classDto = dto.getClass();	
	
		CsmGeneratedMapperBase mapper = csmFactory.getMapperGenerated(classEntity, classDto);
		
		mapper.setDefaultSequenceValue(dto);
	}
	
	public static FmEntity getEntity(FmDto dto, EFmContentType type){
		MapperFacade mapperFacade = mapperFactory.getMapperFacade();
		
		@SuppressWarnings("deprecation")
		MappingContext m = new MappingContext(new HashMap<Object,Object>());
		
		// A fresh MappingContext is built per call, so Orika shares no mapped objects between
		// separate calls.
		FmEntity e = (FmEntity)mapperFacade.map(dto, csmFactory.getClass(dto.getClass()),m);
		
		// Runs after mapping so its nulling overrides whatever Orika copied into the entity.
		processNull(dto, e);
		
		return e;
	}
	
	public static FmDto getDto(FmEntity entity, EFmContentType type){
		
		// Passing a null context disables the identity cache in the QUERY path.
		return FmModel.getDto(entity, null, type);
	}
	
	/**
	 * Forces Hibernate to load the object, then replaces a proxy with its underlying
	 * implementation. If anything throws, the argument is returned as it was passed.
	 */
	public static FmEntity initialize(FmEntity e){
		try{
			Hibernate.initialize(e);
			if (e instanceof HibernateProxy) {
				e = (FmEntity) ((HibernateProxy)e).getHibernateLazyInitializer().getImplementation();		        
		    }
		}
		catch(Exception g){}
		
		return e;
	}
	
	/**
	 * Unwraps each bean property that holds a Hibernate proxy, one level deep only. The first
	 * exception silently ends the loop, leaving later properties as proxies.
	 */
	public static FmEntity initializeEntity(FmEntity e){
		try{
			PropertyDescriptor[] all = PropertyUtils.getPropertyDescriptors(e);
			for (PropertyDescriptor p : all){
				Object o = PropertyUtils.getProperty(e, p.getName());
				if (o instanceof HibernateProxy){
					o = FmModel.initialize((FmEntity)o);
					PropertyUtils.setProperty(e, p.getName(), o);
				}
				
			}
		}
		catch(Exception g){}
		
		return e;
	}
	
	
	public static FmDto getDto(FmEntity entity , CsmMappingContext mappingContext, EFmContentType type){
		FmDto eDto = null;	

		if (entity == null) return eDto;
		
		// Unwrapping is needed so that entity.getClass() returns the registered entity class
		// rather than the runtime proxy subclass.
		if (entity instanceof HibernateProxy) {
	        entity = (FmEntity) ((HibernateProxy)entity).getHibernateLazyInitializer().getImplementation();		        
	    }
		
		
		// When the context has already mapped this entity, its cached DTO is reused, so repeated
		// or cyclic references resolve to one instance. Otherwise a new DTO is built with the
		// generated mapper and then passed through processNull.
		if (type == EFmContentType.QUERY){
			Class<?> classDto = csmFactory.getClass(entity.getClass());
			CsmGeneratedMapperBase mapper = csmFactory.getMapperGenerated(entity.getClass(), classDto);
			try {
				if (mappingContext != null){
					eDto = (FmDto)mappingContext.getMappedObject(entity);	 
				}
				
				
				if (eDto == null){
					eDto = (FmDto)classDto.newInstance();
					mapper.mapEntity2DtoQuery(entity, eDto, mappingContext);
					processNull(entity, eDto);	
				}
				
				// The DTO is cached even when it came from the cache, which simply stores the same
				// pair again.
				if (mappingContext != null)
					mappingContext.cacheMappedObject(entity, eDto);
						
			} catch (InstantiationException e) {
				LOG.error(e);
			} catch (IllegalAccessException e) {
				LOG.error(e);
			}	
		}
		else {
			
			MapperFacade mapperFacade = mapperFactory.getMapperFacade();
			
			@SuppressWarnings("deprecation")
			MappingContext m = new MappingContext(new HashMap<Object,Object>());
			
			eDto = (FmDto)mapperFacade.map(entity, csmFactory.getClass(entity.getClass()),m);
			
			processNull(entity, eDto);

		}

		return eDto;
	}	
	
	/**
	 * The lookup works in both directions, since getEntity resolves an entity class from a DTO
	 * class and getDto does the reverse.
	 */
	public static Class<?> getClass(Class<?> clazz){
		return csmFactory.getClass(clazz);
	}
}

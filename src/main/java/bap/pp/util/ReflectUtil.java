/*
 * Finds classes and subpackages on the context class loader's classpath, and reads JPA and
 * Description annotations from entity fields. getClasses turns each package name into resource
 * URLs and walks either directories (scanDirectory) or jar entries (scanJar). Both hand each
 * .class name to addClassIfMatch, which loads it and applies the optional annotation filter into
 * one shared LinkedHashSet. The field helpers build on getFields, and getFieldProperties turns a
 * field into a map of name, simple type, length, nullability flag and description, which the
 * per-class variants collect. getZtreeNodes flattens dotted package names into id/pid/name node
 * maps.
 */
package bap.pp.util;

import bap.core.annotation.Description;
import bap.core.logger.LoggerBox;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 反射操作的封装工具类
 */
public class ReflectUtil {
	private static Logger logger = LoggerFactory.getLogger(ReflectUtil.class);

	/**
	 * 获取包下的子包名
	 * 
	 * @param packageName
	 *            包名
	 * @param isOnlyCurrentLev
	 *            是否查找子包，为false时不返回任何子包
	 * @return List<String> 根据包名获取此包下的子包的包名
	 */
	public static List<String> getPackage(String packageName, boolean isOnlyCurrentLev) {
		// Stays null for a null or empty name, and also when reading the resource URLs throws, so
		// callers can get null as well as an empty or filled list.
		List<String> packages = null;
		if (packageName == null || "".equals(packageName)) {
			logger.debug(packageName);
			return packages;
		}
		String packageDirName = packageName.replace('.', '/');

		Enumeration<URL> dirs;
		String path = null;
		try {
			// Every classpath root that contains the package yields one URL, so a package split
			// across several directories is merged; only file: URLs are kept, and jar contents are
			// not listed here.
			dirs = Thread.currentThread().getContextClassLoader().getResources(packageDirName);
			// 循环迭代下去
			Set<File> filespaths = new LinkedHashSet<File>();
			while (dirs.hasMoreElements()) {
				// 获取下一个元素
				URL url = dirs.nextElement();
				// 得到协议的名称
				String protocol = url.getProtocol();
				// URL paths are percent-encoded (a space arrives as %20), so decoding is needed
				// before File can find the directory.
				path = URLDecoder.decode(url.getFile(), "UTF-8");
				// 如果是以文件的形式保存在服务器上
				if ("file".equals(protocol)) {
					filespaths.add(new File(path));
				}
			}
			packages = new ArrayList<String>();
			for (File filer : filespaths) {
				// Names from all roots are appended in root order; only each root's own result is
				// a set, so a subpackage present under two roots appears twice in the list.
				packages.addAll(listSubPackages(filer, packageName, isOnlyCurrentLev));
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage());
		}
		return packages;
	}

	/**
	 * 查找目录下一层的子包
	 * 
	 * @param file
	 * @param packageName
	 * @param isOnlyCurrentLev
	 */
	private static Set<String> listSubPackages(File file, String packageName, boolean isOnlyCurrentLev) {
		Set<String> packages = new LinkedHashSet<String>();
		if (file.exists() == false) {
			System.out.println("文件不存在");
			return packages;
		}
		// 每个子目录作为子包，以“包名.目录名”添加
		// The filter keeps directories only when isOnlyCurrentLev is true, so false yields an
		// empty set. Only one level below the directory is listed.
		for (File childfile : file.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return (isOnlyCurrentLev && file.isDirectory());
			}
		})) {
			if (childfile.isDirectory()) {
				// Trims one trailing dot, so "a.b." and "a.b" both give "a.b.child".
				if (packageName.endsWith(".")) {
					packageName = packageName.substring(0, packageName.length() - 1);
				}
				// 添加子包
				packages.add(packageName + '.' + childfile.getName());
			}
		}
		return packages;
	}

	/**
	 * 获取包下的包名。
	 * 
	 * @param packageName
	 *            包名
	 * @return List<String> 根据包名获取此包下的子包的包名
	 */
	public static List<String> getPackage(String packageName) {
		return getPackage(packageName, true);
	}

	/**
	 * 通过类名获取类的字节码
	 * 
	 * @param className
	 *            类名
	 * @return Class 类的字节码
	 */
	public static Class<?> getClass(String className) {
		try {
			// Class.forName initializes the class; a missing class prints the trace and returns
			// null.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 从包package中获取所有Class，不按注解过滤
	 * 
	 * @param packageNames
	 * @return Set<Class<?>>
	 */
	public static Set<Class<?>> getClasses(String[] packageNames) {
		// Recurses into subpackages and applies no annotation filter.
		return getClasses(packageNames, true, null);
	}

	/**
	 * 从包package中获取指定注解的Class
	 * 
	 * @param packageNames
	 * @param annotation
	 * @return Set<Class<?>>
	 */
	public static Set<Class<?>> getClasses(String[] packageNames, Class<? extends Annotation> annotation) {
		return getClasses(packageNames, true, annotation);
	}

	/**
	 * 从包package中获取所有Class，不按注解过滤
	 * 
	 * @param packageNames
	 * @param isRecursive
	 *            是否循环迭代
	 * @return Set<Class<?>>
	 */
	public static Set<Class<?>> getClasses(String[] packageNames, boolean isRecursive) {
		return getClasses(packageNames, isRecursive, null);
	}

	/**
	 * 从包package中获取指定注解的Class
	 * 
	 * @param packageNames
	 * @param isRecursive
	 *            是否循环迭代
	 * @return Set<Class<?>>
	 */
	public static Set<Class<?>> getClasses(String[] packageNames, boolean isRecursive,
			Class<? extends Annotation> annotation) {
		// 第一个class类的集合
		Set<Class<?>> classes = new LinkedHashSet<Class<?>>();
		// Classes from all given packages go into one LinkedHashSet, so a class reached through
		// overlapping package names or duplicate roots is kept once, in discovery order; an
		// IOException for one package prints its trace and the loop moves to the next.
		for (String packageName : packageNames) {
			// 获取包的名字 并进行替换
			String packageDirName = packageName.replace('.', '/');
			// 定义一个枚举的集合 并进行循环来处理这个目录下的things
			Enumeration<URL> dirs;

			try {
				dirs = Thread.currentThread().getContextClassLoader().getResources(packageDirName);

				// 循环迭代下去
				while (dirs.hasMoreElements()) {
					// 获取下一个元素
					URL url = dirs.nextElement();
					// 得到协议的名称
					String protocol = url.getProtocol();
					// 如果是以文件的形式保存在服务器上
					if ("file".equals(protocol)) {
						// A file: URL is an exploded directory, scanned on disk using the decoded
						// path.
						logger.info("file类型的扫描");
						// 获取包的物理路径
						String filePath = URLDecoder.decode(url.getFile(), "UTF-8");
						// 以文件的方式扫描整个包下的文件 并添加到集合中
						scanDirectory(packageName, filePath, isRecursive, classes, annotation);
					} else if ("jar".equals(protocol)) {
						// 如果是jar包文件
						logger.info("jar类型的扫描");
						// A jar: URL points inside an archive; the whole jar is enumerated and
						// filtered by the slash-separated package prefix.
						scanJar(url, packageDirName, packageName, isRecursive, classes, annotation);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return classes;
	}

	/**
	 * 以文件的形式来获取包下的所有Class
	 * 
	 * @param packageName
	 * @param dirPath
	 * @param isRecursive
	 * @param classes
	 */
	private static void scanDirectory(String packageName, String dirPath, final boolean isRecursive,
			Set<Class<?>> classes,Class<? extends Annotation> annotation) {
		// Returns quietly for a missing path or a plain file, which also ends the recursion.
		File file = new File(dirPath);
		if (!file.exists() || !file.isDirectory()) {
			return;
		}
		// 如果存在 就获取包下的所有文件 包括目录
		// 自定义过滤规则 如果可以循环(包含子目录) 或则是以.class结尾的文件(编译好的Java类文件)
		File[] dirfiles = file.listFiles(new FileFilter() {
			public boolean accept(File file) {
				// Subdirectories pass only when recursion is on; other files pass only by the
				// .class suffix, so resources are ignored.
				return (isRecursive && file.isDirectory()) || file.getName().endsWith(".class");
			}
		});
		// 循环所有文件
		for (File dirfile : dirfiles) {
			// 如果是目录 则继续扫描
			if (dirfile.isDirectory()) {
				// The child package grows by one segment per level, e.g. "a.b" plus directory "c"
				// gives "a.b.c", matching the directory being entered.
				scanDirectory(packageName + "." + dirfile.getName(), dirfile.getAbsolutePath(), isRecursive, classes,annotation);
			} else {
				// Only the suffix is checked, so nested classes such as Outer$Inner.class are
				// loaded too.
				addClassIfMatch(packageName, classes, dirfile.getName(),annotation);
			}
		}
	}

	/**
	 * 如果是一个jar包文件 就扫描内部的Class文件
	 * 
	 * @param url
	 * @param packageDirName
	 * @param packageName
	 * @param isRecursive
	 * @param classes
	 */
	private static void scanJar(URL url, String packageDirName, String packageName, boolean isRecursive,
			Set<Class<?>> classes,Class<? extends Annotation> annotation) {
		try {
			// 定义一个JarFile
			JarFile jar;
			// The connection for a jar: URL is a JarURLConnection, whose getJarFile opens the
			// containing archive.
			jar = ((JarURLConnection) url.openConnection()).getJarFile();
			// 枚举jar
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				// 获取jar里的一个实体 可以是目录 和一些jar包里的其他文件 如META-INF等文件
				JarEntry entry = entries.nextElement();
				// Entry names are slash-separated paths from the archive root; a leading slash is
				// dropped so the prefix test can match.
				String name = entry.getName();
				// 如果是以/开头的
				if (name.charAt(0) == '/') {
					// 获取后面的字符串
					name = name.substring(1);
				}
				// 如果前半部分和定义的包名相同
				if (name.startsWith(packageDirName + "/")) {
					// packageName is re-derived from each entry's own path, so "a/b/c/Foo.class"
					// is registered under "a.b.c" as "Foo.class". The trailing "/" keeps entries
					// under "a/bc" out of "a/b".
					int idx = name.lastIndexOf('/');
					// 如果包含"/" 取其所在的包
					if (idx != -1) {
						// 获取包名 把"/"替换成"."
						packageName = name.substring(0, idx).replace('/', '.');
					}
					// 如果直接位于该包中 或者可以迭代下去
					if ((idx == packageDirName.length()) || isRecursive) {
						// 如果是一个.class文件 而且不是目录
						if (name.endsWith(".class") && !entry.isDirectory()) {

							// Reached for entries directly in the package, where the last slash
							// sits at the index equal to packageDirName's length (3 for
							// "a/b/Foo.class"), or at any depth when recursive; only the simple
							// file name after the last slash is passed on.
							addClassIfMatch(packageName, classes, name.substring(name.lastIndexOf("/") + 1),annotation);
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 添加Class到集合中，指定注解时只添加带该注解的Class
	 * 
	 * @param packageName
	 * @param classes
	 * @param fileName
	 */
	private static void addClassIfMatch(String packageName, Set<Class<?>> classes, String fileName,Class<? extends Annotation> annotation) {
		// 获取完整的类名
		String className = fileName.substring(0, fileName.length() - 6);
		try {
			// Dropping the six-character ".class" suffix and prefixing the package gives the
			// binary name, e.g. "a.b" and "Foo.class" give "a.b.Foo"; it is loaded through the
			// same context class loader that found the resources.
			Class aclass =Thread.currentThread().getContextClassLoader().loadClass(packageName + '.' + className);
			// With a filter, only classes carrying the annotation are kept, and
			// isAnnotationPresent sees only annotations retained at runtime.
			if(annotation!=null){
				if(aclass.isAnnotationPresent(annotation)){
					classes.add(aclass);
				}
			}else{
				classes.add(aclass);
			}
			
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 取得对象的在类中的字段
	 * 
	 * @param jclass
	 *            类
	 * @param includeSupperClass
	 *            是否包含父类字段
	 * @return 类中包含的字段
	 */
	public static Set<Field> getFields(Class<?> jclass, Boolean includeSupperClass) {
		// A HashSet, so iteration order is unspecified, and a field shadowed in a subclass shows
		// up as two distinct Field objects with the same name.
		Set<Field> fields = new HashSet<Field>();
		Class<?> superClass = jclass.getSuperclass();
		// includeSupperClass is unboxed here, so passing null throws NullPointerException.
		if (includeSupperClass) {//如果包括父类
			// Walks every ancestor up to and including Object, adding declared fields of any
			// visibility, static ones too.
			while (superClass != null) {
				fields.addAll(Arrays.asList((superClass.getDeclaredFields())));
				superClass = superClass.getSuperclass();
			}
		}
		fields.addAll(Arrays.asList((jclass.getDeclaredFields())));
		return fields;
	}

	/**
	 * 通过字段名取得字段对象
	 * 
	 * @param clazz
	 *            字段所属的类
	 * @param fieldName
	 *            字段名
	 * @return 类中的某个字段
	 */
	public static Field getField(Class<?> clazz, String fieldName) {
		Field field = null;
		boolean isOwn = true;// 假设字段为自身的，否则判断其父类
		Class<?> superClass = null;
		// Looks in clazz first, then in each superclass in turn: each NoSuchFieldException moves
		// up one level, and the loop stops when a field is found or the chain runs past Object, in
		// which case null is returned.
		while (superClass != null || isOwn) {
			try {
				if (isOwn) {
					isOwn = false;
					field = clazz.getDeclaredField(fieldName);
				} else {
					field = superClass.getDeclaredField(fieldName);
				}
				if (field != null) {
					break;
				}
			} catch (SecurityException e) {
				LoggerBox.EXCEPTION_LOGGER.record("取得字段名对应字段对象时，发生错误。", e);
			} catch (NoSuchFieldException e) {
				if (superClass == null) {
					superClass = clazz.getSuperclass();
				} else {
					superClass = superClass.getSuperclass();
				}
			}
		}
		return field;
	}

	/**
	 * Returns the fields of jclass and all its superclasses that carry the given annotation, in no
	 * defined order; a null annotation yields an empty list.
	 */
	public static List<Field> getFields(Class<?> jclass, Class<? extends Annotation> annotation) {
		List<Field> fields = new ArrayList<Field>();
		Set<Field> allFields = getFields(jclass, true);
		for (Field field : allFields) {
			if (annotation != null) {
				if (field.isAnnotationPresent(annotation)) {
					fields.add(field);
				}
			}
		}
		return fields;
	}

	/**
	 * 取得字段数据库中的长度
	 * 
	 * @param field
	 *            字段名对象
	 * @return 字段长度，大字段为"lob"，未指定时为"255"
	 */
	public static String getFieldLength(Field field) {
		Column column = field.getAnnotation(Column.class);
		Lob lob = field.getAnnotation(Lob.class);
		// Lob wins over Column, so a field with both returns "lob"; otherwise Column's length
		// attribute is used, which JPA defaults to 255, e.g. @Column(length = 50) gives "50".
		if (lob != null) {// 如果是大字段，默认为lob
			return "lob";
		} else {
			return column == null ? "255" : column.length() + "";
		}
	}

	/**
	 * 字段在数据库中是否可以为空
	 * 
	 * @param field
	 *            字段名对象
	 * @return 是否可以为空
	 */
	public static boolean getFieldIsNull(Field field) {
		boolean isNull = true;
		Column column = field.getAnnotation(Column.class);
		JoinColumn join = field.getAnnotation(JoinColumn.class);
		// Id fields are reported non-null whatever else they carry; after that JoinColumn takes
		// precedence over Column, and a field with neither counts as nullable.
		if (field.isAnnotationPresent(Id.class)) {// 如果是主键ID,不为空
			return false;
		} else {
			if (join != null) {
				isNull = join.nullable();
			} else {
				isNull = column == null ? true : column.nullable();
			}
		}
		return isNull;
	}

	/**
	 * 实体字段是否为关系字段
	 * 
	 * @param field
	 */
	public static boolean isRelationField(Field field) {
		// Only annotations declared directly on the field are checked; any one of the four JPA
		// relation annotations makes it a relation field.
		Annotation[] annotations = field.getDeclaredAnnotations();
		// 判断是否是关系字段，如果是，则返回true
		for (Annotation ann : annotations) {
			Class<?> ac = ann.annotationType();
			if (ac == OneToOne.class || ac == OneToMany.class || ac == ManyToOne.class
					|| ac == ManyToMany.class) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 通过字段名对象取得字段属性集合
	 * 
	 * @param field
	 *            字段名对象
	 * @return 类中的某个字段属性集合
	 */
	public static Map<String, Object> getFieldProperties(Field field) {
		Map<String, Object> fieldPros = new HashMap<String, Object>();
		// A null field gives null rather than an empty map.
		if (field == null) {
			return null;
		}
		fieldPros.put("fieldName", field.getName());
		fieldPros.put("fieldType", field.getType().getSimpleName());
		Description des = field.getAnnotation(Description.class);
		String fieldLength = getFieldLength(field);
		// Nullability becomes a "Y"/"N" flag stored under isEmpty, e.g. a field with
		// @Column(length = 50, nullable = false) maps to fieldLen "50" and isEmpty "N".
		String isNull = "Y";
		if (!getFieldIsNull(field)) {
			isNull = "N";
		}
		fieldPros.put("fieldLen", fieldLength);
		fieldPros.put("isEmpty", isNull);
		String comment = "";
		if (des != null) {
			comment = des.value();
		}
		// fieldDes is the empty string when the field has no Description annotation.
		fieldPros.put("fieldDes", comment);
		return fieldPros;
	}

	/**
	 * 获取实体类路径
	 * 
	 * @param packageNames
	 * @param annotation
	 */
	public static List<String> getClassPath(String[] packageNames, Class<? extends Annotation> annotation) {
		List<String> classPath = new ArrayList<String>();
		// 获取所有的配置了Entity的类
		Set<Class<?>> classSets = getClasses(packageNames, Entity.class);
		for (Class<?> keyEntityClassName : classSets) {// 循环所有获取到的类
			classPath.add(keyEntityClassName.getName());
		}
		return classPath;
	}

	/**
	 * 根据类的全路径获取该类主键字段属性
	 * 
	 * @param className
	 */
	public static Map<String, Object> getIdFieldProperties(String className) {
		// Takes the first Id-annotated field across the class hierarchy; the fields come from a
		// HashSet, so which one is first is not fixed when several exist, and with none the result
		// is null.
		List<Field> list_fields = getFields(getClass(className), Id.class);
		Field idField = null;
		if (list_fields.size() > 0) {
			idField = list_fields.get(0);
		}
		return getFieldProperties(idField);
	}

	/**
	 * Builds one property map per declared field of the class and all its superclasses, using
	 * getFieldProperties(Field).
	 */
	public static List<Map<String, Object>> getFieldProperties(String className) {
		// 获取全部字段属性
		List<Map<String, Object>> fieldsProperties = new ArrayList<Map<String, Object>>();
		Set<Field> list_fields = getFields(getClass(className), true);
		for (Field field : list_fields) {
			fieldsProperties.add(getFieldProperties(field));
		}
		return fieldsProperties;
	}

	/**
	 * 根据类具体全路径获取实体类描述
	 * 
	 * @param className
	 */
	public static String getClassDes(String className) {
		Description des = getClass(className).getAnnotation(Description.class);
		// Empty string when the class has no Description annotation.
		String comment = "";
		if (des != null) {
			comment = des.value();
		}
		return comment;

	}

	/**
	 * 通过包路径生成ztree的树节点
	 * 
	 * @param packages
	 */
	public static List<Map<String, Object>> getZtreeNodes(List<String> packages) {
		List<Map<String, Object>> ztreeList = new ArrayList<Map<String, Object>>();
		// addedIds records every id already emitted so shared prefixes become one node: "a.b" and
		// "a.c" check four ids but add three nodes, a (pid null), a.b (pid a) and a.c (pid a).
		List<String> addedIds = new ArrayList<String>();
		for (String packageName : packages) {
			String[] nodeNames = packageName.split("\\.");
			StringBuffer bufferId = new StringBuffer();
			for (String nodeName : nodeNames) {
				Map<String, Object> node = new HashMap<String, Object>();
				bufferId.append(nodeName + ".");
				// The id is the dotted path up to the current segment; the buffer always ends in a
				// dot, which is cut off, so after "a" and "b" it is "a.b".
				String id = bufferId.toString().substring(0, bufferId.toString().length() - 1);
				String pId = null;
				// Top-level segments have no dot in their id and keep a null pid, which marks them
				// as roots.
				if (id.contains(".")) {
					pId = id.substring(0, id.lastIndexOf("."));
				}
				if (!addedIds.contains(id)) {
					node.put("id", id);
					addedIds.add(id);
					node.put("pid", pId);
					node.put("name", nodeName);
					ztreeList.add(node);
				}
			}
		}
		return ztreeList;
	}

	public static void main(String[] args) {
		// Prints the entity class names found under one package as a manual check.
		List<String> paths = getClassPath(new String[] { "tpcframeworkx" }, Entity.class);
		System.out.println(paths);
	}
}

// Part of the replacement for Realm (io.realm): the store behind the Realm instances of one file. Stored objects
// are kept in memory, one table a class (named by its simple name); each commit writes every object's fields
// (read by reflection) as JSON to the file, and the file is read back, and migrated when its schema version is
// older, when the store is opened again.
package io.realm;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The stored data is kept as plain Java objects in memory and saved as JSON, so this stub neither
 * reads nor writes Realm's own file format: a file that is not this JSON fails to open with
 * IllegalStateException. Only the schema version numbers, not the classes' fields, decide whether
 * a migration runs.
 */
final class RealmStore
{

  private static final Map<File, RealmStore> openStores = new HashMap<>();

  private static final Map<Class<?>, List<Field>> fieldsByClass = new ConcurrentHashMap<>();

  static synchronized RealmStore open(RealmConfiguration configuration)
  {
    RealmStore store = openStores.get(configuration.file);
    if (store == null)
    {
      store = new RealmStore(configuration);
      openStores.put(configuration.file, store);
    }
    store.instances++;
    return store;
  }

  private final File file;

  private final long schemaVersion;

  private int instances;

  private final Map<String, List<Object>> tables = new LinkedHashMap<>();

  /**
   * Tables read from the file whose class has not been asked for yet, kept as JSON.
   */
  private final Map<String, JSONArray> rawTables = new LinkedHashMap<>();

  /**
   * The field values of every stored object at the last commit.
   */
  private Map<Object, Map<String, Object>> committed = new IdentityHashMap<>();

  private final Set<RealmResults<?>> listening = Collections.newSetFromMap(new IdentityHashMap<>());

  private final ReentrantLock writeLock = new ReentrantLock();

  private Map<String, List<Object>> tablesAtBegin;

  private volatile long version;

  private RealmStore(RealmConfiguration configuration)
  {
    file = configuration.file;
    schemaVersion = configuration.schemaVersion;
    try
    {
      if (file.exists())
      {
        final byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream input = new DataInputStream(new FileInputStream(file)))
        {
          input.readFully(bytes);
        }
        final JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        final JSONObject storedTables = root.getJSONObject("tables");
        for (Iterator<String> names = storedTables.keys(); names.hasNext(); )
        {
          final String name = names.next();
          rawTables.put(name, storedTables.getJSONArray(name));
        }
        final long storedVersion = root.getLong("schemaVersion");
        if (storedVersion > schemaVersion)
        {
          throw new IllegalArgumentException("Provided schema version " + schemaVersion + " is less than last set version " + storedVersion);
        }
        // When the versions are equal, the stored records are taken as they are even if the
        // classes' fields have changed, whereas Realm checks the schema and throws
        // RealmMigrationNeededException.
        if (storedVersion == schemaVersion)
        {
          return;
        }
        // Realm throws RealmMigrationNeededException here, while this stub throws
        // IllegalStateException. After migrating, the stub does not check the records against the
        // classes: unknown keys are ignored when a table is built, and absent fields keep the
        // values set by the constructor.
        if (configuration.migration == null)
        {
          throw new IllegalStateException("Migration is required from schema version " + storedVersion + " to " + schemaVersion);
        }
        configuration.migration.migrate(new DynamicRealm(rawTables), storedVersion, schemaVersion);
      }
      write();
    }
    catch (IOException | JSONException exception)
    {
      throw new IllegalStateException("Unable to open the Realm file '" + file + "'", exception);
    }
  }

  long version()
  {
    return version;
  }

  void release(Realm realm)
  {
    synchronized (listening)
    {
      listening.removeIf(results -> results.realm == realm);
    }
    synchronized (RealmStore.class)
    {
      if (--instances == 0)
      {
        openStores.remove(file);
      }
    }
  }

  void listen(RealmResults<?> results)
  {
    synchronized (listening)
    {
      listening.add(results);
    }
  }

  void unlisten(RealmResults<?> results)
  {
    synchronized (listening)
    {
      listening.remove(results);
    }
  }

  @SuppressWarnings("unchecked")
  synchronized <E> List<E> objects(Class<E> clazz)
  {
    return new ArrayList<>((List<E>) table(clazz));
  }

  void beginTransaction()
  {
    if (writeLock.isHeldByCurrentThread())
    {
      throw new IllegalStateException("The Realm is already in a write transaction");
    }
    writeLock.lock();
    synchronized (this)
    {
      tablesAtBegin = new HashMap<>();
      for (Map.Entry<String, List<Object>> table : tables.entrySet())
      {
        tablesAtBegin.put(table.getKey(), new ArrayList<>(table.getValue()));
      }
    }
  }

  /**
   * Puts back the tables and the field values of the last commit.
   */
  void cancelTransaction()
  {
    try
    {
      synchronized (this)
      {
        for (List<Object> table : tables.values())
        {
          for (Object object : table)
          {
            manage(object, null);
          }
        }
        for (Map.Entry<String, List<Object>> table : tablesAtBegin.entrySet())
        {
          for (Object object : table.getValue())
          {
            if (committed.containsKey(object))
            {
              write(object, committed.get(object));
            }
            manage(object, this);
          }
          tables.put(table.getKey(), table.getValue());
        }
      }
    }
    finally
    {
      tablesAtBegin = null;
      writeLock.unlock();
    }
  }

  void commitTransaction()
  {
    final Set<Object> changed = Collections.newSetFromMap(new IdentityHashMap<>());
    try
    {
      synchronized (this)
      {
        final Map<Object, Map<String, Object>> values = new IdentityHashMap<>();
        // Changes are found by comparing each object's fields with the last commit. So a field set
        // on a stored object outside a transaction is not refused, as Realm would refuse it, but
        // is saved by the next commit.
        for (List<Object> table : tables.values())
        {
          for (Object object : table)
          {
            final Map<String, Object> objectValues = read(object);
            if (!objectValues.equals(committed.get(object)))
            {
              changed.add(object);
            }
            values.put(object, objectValues);
          }
        }
        for (Object object : committed.keySet())
        {
          if (!values.containsKey(object))
          {
            changed.add(object);
          }
        }
        committed = values;
        version++;
        write();
      }
    }
    catch (IOException | JSONException exception)
    {
      Log.e("Realm", "Unable to write the Realm file '" + file + "'", exception);
    }
    finally
    {
      tablesAtBegin = null;
      writeLock.unlock();
    }
    final List<RealmResults<?>> toNotify;
    synchronized (listening)
    {
      toNotify = new ArrayList<>(listening);
    }
    for (RealmResults<?> results : toNotify)
    {
      results.committed(changed);
    }
  }

  synchronized void insertOrUpdate(Object object)
  {
    checkInTransaction();
    final List<Object> table = table(object.getClass());
    final Field primaryKey = primaryKey(object.getClass());
    if (primaryKey != null)
    {
      final Object key = get(object, primaryKey.getName());
      for (Object stored : table)
      {
        if (Objects.equals(key, get(stored, primaryKey.getName())))
        {
          write(stored, read(object));
          return;
        }
      }
    }
    final Object stored = copy(object);
    manage(stored, this);
    table.add(stored);
  }

  synchronized void delete(RealmObject object)
  {
    checkInTransaction();
    final List<Object> table = table(object.getClass());
    for (int index = 0; index < table.size(); index++)
    {
      if (table.get(index) == object)
      {
        table.remove(index);
        manage(object, null);
        return;
      }
    }
  }

  private void checkInTransaction()
  {
    if (!writeLock.isHeldByCurrentThread())
    {
      throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
    }
  }

  /**
   * The table of a class, built from the file on the first request.
   */
  private List<Object> table(Class<?> clazz)
  {
    final String name = clazz.getSimpleName();
    List<Object> table = tables.get(name);
    if (table == null)
    {
      table = new ArrayList<>();
      final JSONArray records = rawTables.remove(name);
      for (int index = 0; records != null && index < records.length(); index++)
      {
        final JSONObject record = records.optJSONObject(index);
        final Object object = newInstance(clazz);
        for (Field field : fields(clazz))
        {
          if (record.has(field.getName()))
          {
            final Object value = fromJson(field.getType(), record.opt(field.getName()));
            if (value != null || !field.getType().isPrimitive())
            {
              set(object, field, value);
            }
          }
        }
        manage(object, this);
        committed.put(object, read(object));
        table.add(object);
      }
      tables.put(name, table);
      if (tablesAtBegin != null)
      {
        tablesAtBegin.put(name, new ArrayList<>(table));
      }
    }
    return table;
  }

  private void write()
      throws IOException, JSONException
  {
    final JSONObject storedTables = new JSONObject();
    for (Map.Entry<String, JSONArray> table : rawTables.entrySet())
    {
      storedTables.put(table.getKey(), table.getValue());
    }
    for (Map.Entry<String, List<Object>> table : tables.entrySet())
    {
      final JSONArray records = new JSONArray();
      for (Object object : table.getValue())
      {
        final JSONObject record = new JSONObject();
        for (Map.Entry<String, Object> value : committed.get(object).entrySet())
        {
          record.put(value.getKey(), value.getValue() == null ? JSONObject.NULL : value.getValue());
        }
        records.put(record);
      }
      storedTables.put(table.getKey(), records);
    }
    final JSONObject root = new JSONObject();
    root.put("schemaVersion", schemaVersion);
    root.put("tables", storedTables);
    final File temporaryFile = new File(file.getPath() + ".tmp");
    try (OutputStream output = new FileOutputStream(temporaryFile))
    {
      output.write(root.toString().getBytes(StandardCharsets.UTF_8));
    }
    if (!temporaryFile.renameTo(file))
    {
      throw new IOException("Unable to replace '" + file + "'");
    }
  }

  private static void manage(Object object, RealmStore store)
  {
    if (object instanceof RealmObject)
    {
      ((RealmObject) object).realmStore = store;
    }
  }

  /**
   * The copy is made field by field, so a field that holds another object or a list keeps the same
   * reference, unlike Realm's copyFromRealm, which also copies linked objects.
   */
  @SuppressWarnings("unchecked")
  static <E> E copy(E object)
  {
    final E copy = (E) newInstance(object.getClass());
    write(copy, read(object));
    return copy;
  }

  private static Object newInstance(Class<?> clazz)
  {
    try
    {
      return clazz.getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException exception)
    {
      throw new IllegalStateException("Class '" + clazz.getName() + "' needs a constructor without parameters", exception);
    }
  }

  /**
   * The persisted fields of a class: every instance field of the class and of its superclasses below RealmObject,
   * less the static and transient ones.
   */
  private static List<Field> fields(Class<?> clazz)
  {
    List<Field> fields = fieldsByClass.get(clazz);
    if (fields == null)
    {
      fields = new ArrayList<>();
      for (Class<?> current = clazz; current != null && current != RealmObject.class && current != Object.class; current = current.getSuperclass())
      {
        for (Field field : current.getDeclaredFields())
        {
          if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers()))
          {
            field.setAccessible(true);
            fields.add(field);
          }
        }
      }
      fieldsByClass.put(clazz, fields);
    }
    return fields;
  }

  private static Field primaryKey(Class<?> clazz)
  {
    for (Field field : fields(clazz))
    {
      if (field.isAnnotationPresent(io.realm.annotations.PrimaryKey.class))
      {
        return field;
      }
    }
    return null;
  }

  static Object get(Object object, String fieldName)
  {
    for (Field field : fields(object.getClass()))
    {
      if (field.getName().equals(fieldName))
      {
        try
        {
          return field.get(object);
        }
        catch (IllegalAccessException exception)
        {
          throw new IllegalStateException(exception);
        }
      }
    }
    throw new IllegalArgumentException("Invalid field name: '" + fieldName + "' in class " + object.getClass().getSimpleName());
  }

  private static Map<String, Object> read(Object object)
  {
    final Map<String, Object> values = new LinkedHashMap<>();
    for (Field field : fields(object.getClass()))
    {
      try
      {
        values.put(field.getName(), field.get(object));
      }
      catch (IllegalAccessException exception)
      {
        throw new IllegalStateException(exception);
      }
    }
    return values;
  }

  private static void write(Object object, Map<String, Object> values)
  {
    for (Field field : fields(object.getClass()))
    {
      if (values.containsKey(field.getName()))
      {
        set(object, field, values.get(field.getName()));
      }
    }
  }

  private static void set(Object object, Field field, Object value)
  {
    try
    {
      field.set(object, value);
    }
    catch (IllegalAccessException exception)
    {
      throw new IllegalStateException(exception);
    }
  }

  private static Object fromJson(Class<?> type, Object value)
  {
    if (value == null || value == JSONObject.NULL)
    {
      return null;
    }
    if (type == int.class || type == Integer.class)
    {
      return ((Number) value).intValue();
    }
    if (type == long.class || type == Long.class)
    {
      return ((Number) value).longValue();
    }
    if (type == short.class || type == Short.class)
    {
      return ((Number) value).shortValue();
    }
    if (type == byte.class || type == Byte.class)
    {
      return ((Number) value).byteValue();
    }
    if (type == double.class || type == Double.class)
    {
      return ((Number) value).doubleValue();
    }
    if (type == float.class || type == Float.class)
    {
      return ((Number) value).floatValue();
    }
    return value;
  }

}

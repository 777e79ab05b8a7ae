// Replacement for Realm's io.realm.RealmQuery: conditions on the fields of a stored class (or of live results),
// joined by AND unless or() comes between them (AND binds first), bracketed by beginGroup()/endGroup(),
// optionally sorted ascending on one field.
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Each condition is a check that reads the field by reflection over the objects held in memory,
 * and it runs only when the query is evaluated. So in this stub a field name that does not exist
 * throws only once rows are read, and never when there are none. Realm, by contrast, rejects the
 * name as soon as the condition is added.
 */
public class RealmQuery<E>
{

  private interface Condition
  {

    boolean matches(Object object);

  }

  /**
   * Alternatives (joined by OR) of conditions (joined by AND).
   */
  private static final class Group
      implements Condition
  {

    final List<List<Condition>> alternatives = new ArrayList<>();

    Group()
    {
      alternatives.add(new ArrayList<>());
    }

    @Override
    public boolean matches(Object object)
    {
      for (List<Condition> conditions : alternatives)
      {
        boolean all = true;
        for (Condition condition : conditions)
        {
          if (!condition.matches(object))
          {
            all = false;
            break;
          }
        }
        if (all)
        {
          return true;
        }
      }
      return false;
    }

  }

  private final Realm realm;

  private final Class<E> clazz;

  private final RealmResults<E> parent;

  private final List<Group> groups = new ArrayList<>();

  private String sortField;

  RealmQuery(Realm realm, Class<E> clazz, RealmResults<E> parent)
  {
    this.realm = realm;
    this.clazz = clazz;
    this.parent = parent;
    groups.add(new Group());
  }

  public RealmQuery<E> equalTo(String fieldName, String value)
  {
    return add(object -> Objects.equals(RealmStore.get(object, fieldName), value));
  }

  public RealmQuery<E> equalTo(String fieldName, Integer value)
  {
    return add(object -> compare(RealmStore.get(object, fieldName), value) == 0);
  }

  public RealmQuery<E> notEqualTo(String fieldName, String value)
  {
    return add(object -> !Objects.equals(RealmStore.get(object, fieldName), value));
  }

  public RealmQuery<E> isNotNull(String fieldName)
  {
    return add(object -> RealmStore.get(object, fieldName) != null);
  }

  public RealmQuery<E> lessThan(String fieldName, long value)
  {
    return add(object -> {
      final Object fieldValue = RealmStore.get(object, fieldName);
      return fieldValue != null && compare(fieldValue, value) < 0;
    });
  }

  public RealmQuery<E> or()
  {
    groups.get(groups.size() - 1).alternatives.add(new ArrayList<>());
    return this;
  }

  public RealmQuery<E> and()
  {
    return this;
  }

  public RealmQuery<E> beginGroup()
  {
    groups.add(new Group());
    return this;
  }

  public RealmQuery<E> endGroup()
  {
    if (groups.size() < 2)
    {
      throw new UnsupportedOperationException("endGroup() without a matching beginGroup()");
    }
    return add(groups.remove(groups.size() - 1));
  }

  public RealmQuery<E> sort(String fieldName)
  {
    sortField = fieldName;
    return this;
  }

  /**
   * Live results: evaluated again after each committed transaction.
   */
  public RealmResults<E> findAll()
  {
    if (groups.size() != 1)
    {
      throw new UnsupportedOperationException("beginGroup() without a matching endGroup()");
    }
    return new RealmResults<>(realm, clazz, this);
  }

  public E findFirst()
  {
    final List<E> rows = evaluate();
    return rows.isEmpty() ? null : rows.get(0);
  }

  List<E> evaluate()
  {
    final List<E> rows = new ArrayList<>();
    final Group condition = groups.get(0);
    for (E object : parent != null ? parent.rows() : realm.store.objects(clazz))
    {
      if (condition.matches(object))
      {
        rows.add(object);
      }
    }
    if (sortField != null)
    {
      Collections.sort(rows, new Comparator<E>()
      {
        @Override
        public int compare(E left, E right)
        {
          return RealmQuery.compare(RealmStore.get(left, sortField), RealmStore.get(right, sortField));
        }
      });
    }
    return rows;
  }

  private RealmQuery<E> add(Condition condition)
  {
    final List<List<Condition>> alternatives = groups.get(groups.size() - 1).alternatives;
    alternatives.get(alternatives.size() - 1).add(condition);
    return this;
  }

  /**
   * Nulls first, numbers by value, other values by their natural order.
   */
  @SuppressWarnings("unchecked")
  static int compare(Object left, Object right)
  {
    if (left == null || right == null)
    {
      return left == null ? (right == null ? 0 : -1) : 1;
    }
    if (left instanceof Number && right instanceof Number)
    {
      if (left instanceof Double || left instanceof Float || right instanceof Double || right instanceof Float)
      {
        return Double.compare(((Number) left).doubleValue(), ((Number) right).doubleValue());
      }
      return Long.compare(((Number) left).longValue(), ((Number) right).longValue());
    }
    return ((Comparable<Object>) left).compareTo(right);
  }

}

// Replacement for Realm's io.realm.annotations.PrimaryKey: the field whose value identifies one stored object, so
// that Realm.insertOrUpdate updates that object instead of adding another.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey
{
}

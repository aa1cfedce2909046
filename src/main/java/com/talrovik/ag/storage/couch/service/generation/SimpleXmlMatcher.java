/*
 * Lets the Simple XML framework convert enums through their own fromValue(String) and value()
 * methods. match returns an EnumTransform only when an enum type has a public fromValue returning
 * that enum and a public value() returning String. In every other case it returns null, so no
 * transform is supplied for that type.
 */
package com.talrovik.ag.storage.couch.service.generation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

public class SimpleXmlMatcher implements Matcher {

  @Override
  public Transform match(Class type) {
    if (type.isEnum()) {
      try {
        // getMethod finds only public methods; a missing method lands in the catch and gives null.
        Method reader = type.getMethod("fromValue", String.class);
        if (!type.equals(reader.getReturnType())) {
          return null;
        }

        Class<String> outType = String.class;
        Method writer = type.getMethod("value");
        if (!outType.equals(writer.getReturnType())) {
          return null;
        }

        return new EnumTransform(type, reader, writer);
      } catch (NoSuchMethodException ignore) {
        return null;
      }
    }
    return null;
  }

  static class EnumTransform implements Transform<Enum> {

    private Class type;
    private Method readMethod;
    private Method writeMethod;

    public EnumTransform(final Class type, final Method readMethod, final Method writeMethod) {
      this.type = type;
      this.readMethod = readMethod;
      this.writeMethod = writeMethod;
    }

    /** {@inheritDoc} */
    @SuppressWarnings("unchecked")
    @Override
    public Enum read(String value) throws IllegalAccessException, InvocationTargetException {
      // The class object is passed as the receiver, which Method.invoke ignores when fromValue is
      // static.
      return (Enum) readMethod.invoke(type, value);
    }

    /** {@inheritDoc} */
    @Override
    public String write(Enum value) throws IllegalAccessException, InvocationTargetException {
      return (String) this.writeMethod.invoke(value);
    }
  }
}

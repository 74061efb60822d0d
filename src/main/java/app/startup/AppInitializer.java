/*
 * Reads class names from a metadata bundle, keeps those that implement Initializer, and runs each
 * one's create method once, building its dependencies first by recursion. getInstance hands out
 * one shared instance whose creation is guarded by LOCK. discoverInitializers fills
 * initializerClasses and then walks it through initialize, which both consults and fills the
 * initialized cache. A HashSet of the classes currently being built is passed down each recursion
 * so that dependency cycles are caught.
 */
package app.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import com.zentania.app.R;
import util.Tracing;

/**
 * Discovers the {@link Initializer} classes named in a metadata bundle and runs each of them once,
 * dependencies first.
 */
public final class AppInitializer {
  /**
   * Guards only the creation of sInstance in getInstance.
   */
  public static final Object LOCK = new Object();

  /**
   * Volatile so that the unsynchronized first null check in getInstance sees a fully constructed
   * instance.
   */
  public static volatile AppInitializer sInstance;

  public final Context context;

  /**
   * Classes accepted by discoverInitializers; the set keeps growing across calls and is walked
   * again in full on each call.
   */
  public final HashSet initializerClasses;
  /**
   * Maps each created Initializer class to the value its create returned; a class found here is
   * not constructed again.
   */
  public final HashMap initialized;

  public AppInitializer(Context context) {
    // Only the application context is kept, so every create call receives it rather than whatever
    // context the first caller passed.
    this.context = context.getApplicationContext();
    initializerClasses = new HashSet<>();
    initialized = new HashMap<>();
  }

  /**
   * Only the first caller's context is used; contexts passed by later callers are ignored once
   * sInstance is set.
   */
  public static AppInitializer getInstance(Context context) {
    if (sInstance == null) {
      synchronized (LOCK) {
        if (sInstance == null) {
          sInstance = new AppInitializer(context);
        }
      }
    }
    return sInstance;
  }

  public final void discoverInitializers(Bundle meta) {
    // Metadata value that marks a key as the class name of an initializer.
    String toCompare = context.getString(R.string.androidx_startup);
    if (meta != null) {
      try {
        // One in-progress set is shared by all roots in this pass, and it is empty again after
        // each root that succeeds.
        HashSet initializing = new HashSet<>();
        for (String key : meta.keySet()) {
          if (toCompare.equals(meta.getString(key, null))) {
            Class clazz = Class.forName(key);
            // Keys naming a class that does not implement Initializer are skipped silently; an
            // unknown class name throws ClassNotFoundException, which is wrapped below.
            if (Initializer.class.isAssignableFrom(clazz)) {
              initializerClasses.add(clazz);
            }
          }
        }

        for (Class key : (HashSet<Class>) initializerClasses) {
          initialize(key, initializing);
        }
      } catch (ClassNotFoundException e) {
        throw new common.InitException(e);
      }
    }
  }

  public final Object initialize(Class component, HashSet initializing) {
    Object result;
    boolean tracing = Tracing.isEnabled();
    try {
      if (tracing) {
        Trace.beginSection(component.getSimpleName());
      }
      // Reaching a class that is already being built means a cycle. With A depending on B and B on
      // A, initialize(A) adds A, recurses into B, then meets A here; the enclosing frames wrap
      // this IllegalStateException in InitException.
      if (initializing.contains(component)) {
        String message =
                String.format(
                        "Cannot initialize %s. Cycle detected.", component.getName());
        throw new IllegalStateException(message);
      }
      if (!initialized.containsKey(component)) {
        initializing.add(component);
        try {
          Constructor ctor = component.getDeclaredConstructor();
          // Requires a no-argument constructor; a missing one, or any failure inside it, is
          // wrapped as InitException below.
          Initializer instance = (Initializer) ctor.newInstance();
          List dependencies =
                  instance.dependencies();
          if (!dependencies.isEmpty()) {
            for (Class dependency : (List<Class>) dependencies) {
              if (!initialized.containsKey(dependency)) {
                initialize(dependency, initializing);
              }
            }
          }
          // create runs only after every listed dependency is in initialized, so dependencies are
          // built before their dependents.
          result = instance.create(context);
          // Removed before caching, so a later, separate path to this class counts it as finished
          // rather than as a cycle.
          initializing.remove(component);
          initialized.put(component, result);
        } catch (Throwable exception) {
          throw new common.InitException(exception);
        }
      } else {
        // Already built: the cached result is returned without a new instance or another pass over
        // dependencies.
        result = initialized.get(component);
      }
    } finally {
      Trace.endSection();
    }
    return result;
  }
}

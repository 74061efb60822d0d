/*
 * Checks that AppInitializer reads a metadata bundle and creates each named initializer whose
 * value equals the marker string. It checks that dependencies run before dependents, that results
 * are cached, and that cycles and missing classes fail as InitException. The companion list
 * created records each create call in order, so repeated creation or a wrong order shows up in the
 * assertions. The first test clears that list because it outlives each test.
 */
package app.startup

import android.content.Context
import android.os.Bundle
import common.InitException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 16: AppInitializer discovers the initializers a metadata bundle names. */
@RunWith(RobolectricTestRunner::class)
class AppInitializerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Discovery takes a bundle entry only when its value equals this resource string; the tests
     * copy the string and do not depend on its content.
     */
    private val marker = app.getString(2131689499)

    /**
     * Keys each entry by the fully qualified class name, the name that discovery loads the class
     * from.
     */
    private fun bundle(vararg classes: Class<*>) = Bundle().apply { classes.forEach { putString(it.name, marker) } }

    @Test
    fun createsNamedInitializersOnceDependenciesFirst() {
        created.clear()
        // Second depends on First, and NotAnInitializer carries the marker yet must be left out of
        // initializerClasses without failing discovery.
        val bundle = bundle(Second::class.java, First::class.java, NotAnInitializer::class.java)
        // Skipped is a real initializer, but its value is not the marker, so it must never appear
        // in created.
        bundle.putString(Skipped::class.java.name, "something else")
        val initializer = AppInitializer.getInstance(app)
        initializer.discoverInitializers(bundle)
        assertEquals(listOf("First", "Second"), created)
        assertEquals(setOf(First::class.java, Second::class.java), initializer.initializerClasses)
        // Asking again returns the cached value without calling create, and the unchanged created
        // list confirms that.
        assertEquals("second", initializer.initialize(Second::class.java, HashSet<Any>()))
        assertEquals(listOf("First", "Second"), created)
        // getInstance hands back the same object on every call.
        assertSame(initializer, AppInitializer.getInstance(app))
    }

    @Test
    fun cycleAndUnknownClassFail() {
        // CycleA and CycleB depend on each other, so resolving either one reaches a class that is
        // still being resolved.
        val cycle = runCatching { AppInitializer(app).discoverInitializers(bundle(CycleA::class.java)) }.exceptionOrNull()
        assertTrue(cycle is InitException)
        assertTrue(cycle!!.cause!!.message!!.contains("Cycle detected"))
        val unknown = runCatching {
            // A name with no class behind it surfaces as an InitException that wraps
            // ClassNotFoundException.
            AppInitializer(app).discoverInitializers(Bundle().apply { putString("no.such.Initializer", marker) })
        }.exceptionOrNull()
        assertTrue(unknown is InitException && unknown.cause is ClassNotFoundException)
    }

    companion object {
        val created = mutableListOf<String>()
    }

    class First : Initializer<String> {
        override fun create(context: Context) = "first".also { created += "First" }
        override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
    }

    class Second : Initializer<String> {
        override fun create(context: Context) = "second".also { created += "Second" }
        override fun dependencies(): List<Class<out Initializer<*>>> = listOf(First::class.java)
    }

    class Skipped : Initializer<String> {
        override fun create(context: Context) = "skipped".also { created += "Skipped" }
        override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
    }

    class NotAnInitializer

    class CycleA : Initializer<String> {
        override fun create(context: Context) = "a"
        override fun dependencies(): List<Class<out Initializer<*>>> = listOf(CycleB::class.java)
    }

    class CycleB : Initializer<String> {
        override fun create(context: Context) = "b"
        override fun dependencies(): List<Class<out Initializer<*>>> = listOf(CycleA::class.java)
    }
}

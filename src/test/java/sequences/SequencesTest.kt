/*
 * Checks the mapped, wrapped and take sequences and `Sequences.toList` on small sequences built
 * from fixed values. A mapper that records each call shows that mapping happens as values are
 * pulled. It also checks the take limits and that an empty sequence gives the shared empty list.
 */
package sequences

import collections.Empty
import collections.Mapper
import lazy.LazySequence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 17: the sequences. */
class SequencesTest {
    /**
     * Each call to iterator starts over the same values, so a sequence can be walked more than
     * once.
     */
    private fun of(vararg values: Any) = object : LazySequence {
        override fun iterator(): Iterator<Any> = values.iterator()
    }

    @Test
    fun mappedSequenceMapsLazilyAndWrapperIterates() {
        val calls = mutableListOf<Any?>()
        val mapped = MappedSequence(of(1, 2, 3), object : Mapper {
            // Records each value it maps, so the test can see when mapping happens.
            override fun invoke(value: Any?): Any? = (value as Int * 10).also { calls += value }
        })
        val it = mapped.iterator()
        // Getting the iterator maps nothing yet.
        assertTrue(calls.isEmpty())
        assertEquals(10, it.next())
        assertEquals(listOf<Any>(1), calls)
        val seen = mutableListOf<Any?>()
        for (v in SequenceWrapper(of("a", "b"))) seen += v
        assertEquals(listOf("a", "b"), seen)
    }

    @Test
    fun takeSequenceYieldsAtMostCountAndRefusesNegative() {
        assertEquals(listOf(1, 2), Sequences.toList(TakeSequence(of(1, 2, 3), 2)))
        // A count larger than the sequence yields every element.
        assertEquals(listOf(1), Sequences.toList(TakeSequence(of(1), 5)))
        assertTrue(Sequences.toList(TakeSequence(of(1, 2), 0)).isEmpty())
        // A negative count is refused when the sequence is built, before any iteration.
        val refused = runCatching { TakeSequence(of(1), -1) }.exceptionOrNull()
        assertEquals("count must be non-negative, but was -1.", refused!!.message)
    }

    @Test
    fun toListGivesEmptySingletonOrFullList() {
        // The empty case returns the shared instance, not a new list.
        assertSame(Empty.LIST, Sequences.toList(of()))
        assertEquals(listOf("x"), Sequences.toList(of("x")))
        assertEquals(listOf("x", "y", "z"), Sequences.toList(of("x", "y", "z")))
    }
}

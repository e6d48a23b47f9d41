/*
 * Orders verdicts by their at value, oldest or smallest first.
 */
package app.elnelio

class VerdictAtComparator : Comparator<Verdict> {
    override fun compare(first: Verdict, second: Verdict): Int = compareValues(first.at, second.at)
}

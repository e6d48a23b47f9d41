/*
 * Lists the six orders in which shelf items can be sorted.
 */
package app.elnelio

enum class ShelfSortMode { NEW, OLD, RATING, MYRATING, YEAR, AZ }

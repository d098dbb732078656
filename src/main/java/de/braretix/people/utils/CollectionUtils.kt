/*
 * Maps into a LinkedHashSet, so duplicates collapse and first-seen order stays: [3,1,3] with
 * identity gives {3,1}.
 */
package de.braretix.people.utils

fun <T, R> Iterable<T>.mapToSet(transform: (T) -> R): Set<R> = mapTo(LinkedHashSet(), transform)

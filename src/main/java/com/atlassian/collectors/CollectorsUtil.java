/*
 * Adapts Guava's ImmutableList builder to the stream Collector interface, so streams can be
 * collected straight into an immutable list.
 */
package com.atlassian.collectors;

import com.google.common.collect.ImmutableList;

import java.util.stream.Collector;

public class CollectorsUtil
{
    /**
     * Gathers a stream into an ImmutableList in encounter order.
     */
    public static <T> Collector<T, ImmutableList.Builder<T>, ImmutableList<T>> toImmutableList()
    {
        // When a parallel stream merges partial results, the right builder is built and appended
        // to the left one, which keeps encounter order.
        return Collector.of(ImmutableList::builder, ImmutableList.Builder::add,
                (left, right) -> left.addAll(right.build()), ImmutableList.Builder::build);
    }
}

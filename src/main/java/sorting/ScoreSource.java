/*
 * Defines a per-item integer score used to rank list entries.
 */
package sorting;

/** 给列表项打分；SortComparator 的非 0 类型按分数从高到低排序。 */
public interface ScoreSource {
    int scoreOf(Object item);
}

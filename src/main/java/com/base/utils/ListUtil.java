/*
 * Finds the first list element that matches a caller's condition, returning null when none matches
 * or the list is empty.
 */
package com.base.utils;

import java.util.List;

public class ListUtil {

    public interface Condition<T> {
        boolean test(T t);
    }

    /**
     * 返回第一个满足条件的元素，没有则返回 null
     */
    public static <T> T find(List<T> list, Condition<T> condition) {
        for (T t : list) {
            if (condition.test(t)) {
                return t;
            }
        }
        return null;
    }
}

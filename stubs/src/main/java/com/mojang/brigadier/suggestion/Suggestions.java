/* Stand-in for Brigadier written for this project from its callers; not the real library. */
package com.mojang.brigadier.suggestion;

import java.util.List;
import java.util.TreeMap;

public record Suggestions(List<Suggestion> list) {
    public List<Suggestion> getList() { return list; }
    public boolean isEmpty() { return list.isEmpty(); }

    /** Merges several results, dropping repeated texts and sorting by text. */
    public static Suggestions merge(List<Suggestions> all) {
        TreeMap<String, Suggestion> byText = new TreeMap<>();
        for (Suggestions s : all) for (Suggestion one : s.list) byText.putIfAbsent(one.text(), one);
        return new Suggestions(List.copyOf(byText.values()));
    }
}

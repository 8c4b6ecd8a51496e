/*
 * Parses the client's file list into cached rows of type, path and optional size, and answers path
 * lookups. Both entry points call refresh first, which keeps the cache while the same state object
 * holds the same string instances, and rebuilds it otherwise.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.content.client.ComputerFileSystemClientState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class FileListing {

   private static ComputerFileSystemClientState.State source;
   private static List<String> files = List.of();
   private static List<Line> lines = List.of();
   private static Map<String, Line> byPath = Map.of();

   private FileListing() {
   }

   static List<Line> lines() {
      refresh();
      return lines;
   }

   static boolean exists(String path) {
      refresh();
      return byPath.containsKey(path);
   }

   private static void refresh() {
      ComputerFileSystemClientState.State state = ComputerFileSystemClientState.get();
      List<String> latest = state.files();
      // Compares the state and each element by reference, so an equal but newly built list still
      // forces a rebuild.
      if (state == source && sameElements(latest, files)) {
         return;
      }

      List<Line> rows = new ArrayList<>(latest.size());
      Map<String, Line> index = new HashMap<>();
      for (String raw : latest) {
         int first = raw.indexOf('\t');
         // Entries with no tab are dropped; "a\tb\tc" gives type a, path b and size c, while
         // "a\tb" gives a null size.
         if (first < 0) {
            continue;
         }
         int second = raw.indexOf('\t', first + 1);
         Line line = new Line(raw.substring(0, first), second < 0 ? raw.substring(first + 1)
                 : raw.substring(first + 1, second), second < 0 ? null : raw.substring(second + 1));
         rows.add(line);
         // If paths repeat, the first row wins the lookup, but every row stays in the list.
         index.putIfAbsent(line.path(), line);
      }

      source = state;
      files = latest;
      lines = List.copyOf(rows);
      byPath = index;
   }

   private static boolean sameElements(List<String> left, List<String> right) {
      if (left == right) {
         return true;
      }
      if (left.size() != right.size()) {
         return false;
      }
      for (int index = 0; index < left.size(); index++) {
         if (left.get(index) != right.get(index)) {
            return false;
         }
      }
      return true;
   }

   record Line(String type, String path, String size) {
   }

}

package com.valbetia.smp.common;

/**
 * Case-insensitive prefix matching of a filter against a whole display name or any of its words.
 */
public class FilteringUtils {

    public static boolean anyNameStartsWithFilter(String displayName, String filter) {
        // Null or empty names never match, even for an empty filter.
        if(displayName == null || displayName.length() == 0) return false;

        String displayNameLower = displayName.toLowerCase();
        String filterLower = filter.toLowerCase();

        if(displayNameLower.startsWith(filterLower)) return true;

        boolean startsWithAnyOfNames = false;
        // Checks each space-separated word. For example, "John Smith" with filter "sm" fails the
        // whole-name check but matches the word "smith".
        for(String name : displayNameLower.split(" ")) {
            if(name.startsWith(filterLower)) {
                startsWithAnyOfNames = true;
                break;
            }
        }

        return startsWithAnyOfNames;
    }

}
